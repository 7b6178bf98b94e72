package com.brivodex.acoply.campo.dominio

/** Tipos de acción de campo. */
enum class AccionDeCampo {
    VISITA,
    LABOR,
    APLICACION,
    LECTURA,
    /**
     * The trailing comma lets new kinds be appended without touching this line.
     */
    TAREA,
}
