package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.dominio.reglas.IntervaloSeguridad
import kotlinx.datetime.LocalDate

/**
 * Resumen de carencia de las aplicaciones de una huerta.
 */
data class ResumenCarencia(
    val total: Int,
    val enCarencia: Int,
    val carenciaHasta: String?,
    val dias: Int,
    val ultima: String?,
    val sinFechaValida: Int = 0,
) {
    /**
     * Las aplicaciones sin fecha válida cuentan como en carencia, pero NO
     * llenan `carenciaHasta`. Si no hay `carenciaHasta` y sí hay alguna sin
     * fecha válida, la etiqueta sale de `etiquetaCarencia(null)`.
     */
    val etiqueta: String
        get() = when {
            // A pending valid date takes precedence. Unreadable dates only change the label when
            // no valid date is pending.
            carenciaHasta != null -> etiquetaCarencia(dias)
            sinFechaValida > 0 -> etiquetaCarencia(null)
            else -> etiquetaCarencia(dias)
        }

    companion object {
        /**
         * Pares (fecha de aplicación, carencia), en el orden que sea.
         */
        fun de(aplicaciones: List<Pair<String, String?>>, hoy: LocalDate): ResumenCarencia {
            var enCarencia = 0
            var sinFechaValida = 0
            var carenciaHasta: String? = null
            var ultima: String? = null
            for ((fecha, carencia) in aplicaciones) {
                // The carencia string is evaluated here, not the application date.
                when (val d = IntervaloSeguridad.diasParaCosechar(carencia, hoy)) {
                    // Fecha ilegible: se cuenta como en carencia.
                    null -> {
                        enCarencia++
                        sinFechaValida++
                        // No mueve carenciaHasta; lo registra el contador sinFechaValida.
                    }
                    // d > 0: aún en carencia; si no, ya libre.
                    else -> if (d > 0) {
                        enCarencia++
                        carenciaHasta = carenciaHasta?.let { if (carencia!! > it) carencia else it } ?: carencia
                    }
                }
                // `ultima` also uses string order and counts every application, including
                // unreadable or already free ones.
                if (ultima == null || fecha > ultima) ultima = fecha
            }
            // `carenciaHasta` tiene la fecha válida más lejana conocida.
            val dias = carenciaHasta?.let { IntervaloSeguridad.diasParaCosechar(it, hoy) } ?: 0
            // Example: one free, one pending and one unreadable application gives total 3,
            // enCarencia 2, sinFechaValida 1.
            return ResumenCarencia(aplicaciones.size, enCarencia, carenciaHasta, dias, ultima, sinFechaValida)
        }
    }
}
