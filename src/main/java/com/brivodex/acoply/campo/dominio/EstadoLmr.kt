package com.brivodex.acoply.campo.dominio

/**
 * Lo que en el campo se sabe —o no se sabe— sobre el LMR de una labor.
 */
enum class EstadoLmr {
    /** No hay dato de LMR. */
    SIN_DATO,

    /** Lo trae, pero solo como referencia. */
    REFERENCIA,
}
