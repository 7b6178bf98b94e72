/*
 * Exposes a nullable Visita_local flow as a VisitaLocal flow; each collect wraps the downstream
 * collector in VisitaMapCollector, which converts every emitted row.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Visita_local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** La visita local, si la hay, como dominio. */
class VisitaFlow(
    private val flow: Flow<Visita_local?>,
    private val visitas: RepositorioVisitas
) : Flow<VisitaLocal?> {
    override suspend fun collect(collector: FlowCollector<VisitaLocal?>) =
        flow.collect(VisitaMapCollector(collector, visitas))
}
