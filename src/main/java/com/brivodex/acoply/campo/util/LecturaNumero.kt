package com.brivodex.acoply.campo.util

/**
 * Resultado de interpretar un número capturado.
 */
sealed interface LecturaNumero {
    /** No hay nada que interpretar (todavía). */
    data object Vacio : LecturaNumero

    /** El número: `valor` puede ser 0 si se escribió 0. */
    data class Numero(val valor: Double) : LecturaNumero

    /** Lo escrito no se puede leer: [motivo] es lo que se le dice al usuario. */
    data class Invalido(val motivo: String) : LecturaNumero
}
