/*
 * Task outcome: enqueued with its UUID, rejected with a reason, or the value-less SinCambio.
 */
package com.brivodex.acoply.campo.dominio

sealed interface ResultadoTarea {
    data class Encolada(val clientUuid: String) : ResultadoTarea
    data class Invalida(val motivo: String) : ResultadoTarea
    data object SinCambio : ResultadoTarea
}
