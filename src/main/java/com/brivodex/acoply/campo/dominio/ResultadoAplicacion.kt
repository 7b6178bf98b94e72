/*
 * Application outcome: the enqueued client UUIDs, or a map of error messages.
 */
package com.brivodex.acoply.campo.dominio

sealed interface ResultadoAplicacion {
    data class Encolada(val clientUuids: List<String>) : ResultadoAplicacion
    data class Invalida(val errores: Map<String, String>) : ResultadoAplicacion {
        /**
         * Throws on an empty map; otherwise gives the first value in iteration order.
         */
        val primero: String get() = errores.values.first()
    }
}
