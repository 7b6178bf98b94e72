/*
 * Sub-family of Pantalla whose destinations each carry a huertaId and a fixed titulo, readable
 * without matching the concrete subtype.
 */
package com.brivodex.acoply.campo

/*
 * Destinos ligados a una huerta, cada uno con su título fijo.
 */
sealed interface PantallaAplicacionesYTareas : Pantalla {
    val huertaId: String
    val titulo: String

    /**
     * Equality and hashCode use only huertaId, since titulo is a getter outside the constructor.
     */
    data class Tareas(override val huertaId: String) : PantallaAplicacionesYTareas {
        override val titulo: String
            get() = "Tareas"
    }

    data class Aplicaciones(override val huertaId: String) : PantallaAplicacionesYTareas {
        override val titulo: String
            get() = "Aplicaciones"
    }

    data class RegistrarAplicacion(override val huertaId: String) : PantallaAplicacionesYTareas {
        override val titulo: String
            get() = "Registrar aplicación"
    }
}
