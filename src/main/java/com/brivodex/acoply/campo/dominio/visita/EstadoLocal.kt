package com.brivodex.acoply.campo.dominio.visita

/**
 * Estado con el que la visita figura en el teléfono.
 */
enum class EstadoLocal(val clave: String) {
    /**
     * de() matches these claves; renaming one makes stored values fall back to CAPTURANDO.
     */
    CAPTURANDO("capturando"),

    COMPLETADA("completada"),

    SOLTADA("soltada"),

    NO_ENTREGADA("no_entregada"),
    ;

    companion object {
        /** Estado de la clave dada; una clave desconocida cuenta como [CAPTURANDO]. */
        fun de(clave: String) = entries.firstOrNull { it.clave == clave } ?: CAPTURANDO
    }
}
