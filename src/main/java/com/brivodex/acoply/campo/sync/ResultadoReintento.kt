/*
 * Closed set of retry outcomes: two singleton cases, one carrying a text reason, one carrying a
 * photo count.
 */
package com.brivodex.acoply.campo.sync

sealed interface ResultadoReintento {
    /** Se encolo el reintento. */
    data object Encolado : ResultadoReintento

    data object NoEsta : ResultadoReintento

    data class NoSePuede(val motivo: String) : ResultadoReintento

    data class FotosEnCola(val fotos: Long) : ResultadoReintento
}
