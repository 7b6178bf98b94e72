/*
 * A Flow that does nothing until collected, then collects upstream and routes every list through
 * EtapaPreviaMapCollector, so each emission yields one value.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Conjunto_trabajo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EtapaPreviaMapFlow(
    private val upstream: Flow<List<Conjunto_trabajo>>,
    private val visitas: RepositorioVisitas,
    private val visitaId: String,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(EtapaPreviaMapCollector(collector, visitas, visitaId))
    }
}
