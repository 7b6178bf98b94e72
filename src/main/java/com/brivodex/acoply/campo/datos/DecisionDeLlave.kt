package com.brivodex.acoply.campo.datos

/** Las tres decisiones ante la llave. */
sealed interface DecisionDeLlave {
    /** Crear una llave nueva. */
    data object Crear : DecisionDeLlave

    /** Usar la llave dada en hexadecimal. */
    data class Usar(val hex: String) : DecisionDeLlave

    /** No abrir, con el detalle y la causa opcional. */
    data class NoAbrir(val detalle: String, val causa: Throwable? = null) : DecisionDeLlave
}
