/*
 * Converts each local photo emission into a FotoDeVisita, sending null downstream when the photo
 * is missing or its estado is "quitada".
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Foto_local
import kotlinx.coroutines.flow.FlowCollector

internal class FotoMapCollector(
    private val downstream: FlowCollector<FotoDeVisita?>,
) : FlowCollector<Foto_local?> {
    override suspend fun emit(value: Foto_local?) {
        val activa = value?.takeUnless { it.estado == "quitada" }
        downstream.emit(activa?.let(FotoDeVisita::desde))
    }
}
