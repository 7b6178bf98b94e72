/*
 * Outcome of RegistrarLabor.registrar: the enqueued UUID or a rejection message.
 */
package com.brivodex.acoply.campo.dominio

sealed interface ResultadoLabor {
    data class Encolada(val clientUuid: String) : ResultadoLabor
    data class Invalida(val motivo: String) : ResultadoLabor
}
