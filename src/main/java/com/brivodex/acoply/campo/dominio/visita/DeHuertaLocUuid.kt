/*
 * Gives a new id string on each call, delegating to GeneradorUuidV7.nuevo.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.util.GeneradorUuidV7

internal class DeHuertaLocUuid(
    private val generador: GeneradorUuidV7,
) : () -> String {
    override fun invoke(): String = generador.nuevo()
}
