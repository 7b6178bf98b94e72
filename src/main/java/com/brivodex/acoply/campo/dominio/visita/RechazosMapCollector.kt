/*
 * Wraps a collector of rejected rows so that each list of Por_revisar reaches it as a list of
 * strings, one per row, in the same order.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Por_revisar
import com.brivodex.acoply.campo.dominio.RepositorioCampo
import kotlinx.coroutines.flow.FlowCollector

/** Pasa cada lista de rechazos como sus motivos legibles. */
internal class RechazosMapCollector(
    private val collector: FlowCollector<List<String>>
) : FlowCollector<List<Por_revisar>> {
    /**
     * Each row's motivo and respuesta_servidor go to RepositorioCampo.motivoLegible, and an empty
     * list is passed on as an empty list.
     */
    override suspend fun emit(value: List<Por_revisar>) =
        collector.emit(value.map { RepositorioCampo.motivoLegible(it.motivo, it.respuesta_servidor) })
}
