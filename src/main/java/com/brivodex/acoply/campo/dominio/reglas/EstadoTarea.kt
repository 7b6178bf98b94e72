package com.brivodex.acoply.campo.dominio.reglas

/**
 * Estado de una tarea a nivel de app.
 *
 * [clave] es la cadena que se persiste/comparte.
 */
enum class EstadoTarea(val clave: String) {
    /**
     * Each clave is persisted, so renaming one makes stored values resolve to null through de.
     */
    PENDIENTE("pendiente"),
    EN_PROCESO("en_proceso"),
    HECHA("hecha"),
    NO_PUDE("no_pude"),
    CANCELADA("cancelada"),
    ;

    companion object {
        /** Resuelve desde la cadena guardada; null si la clave no existe. */
        fun de(clave: String): EstadoTarea? = entries.firstOrNull { it.clave == clave }
    }
}
