/*
 * Nothing runs until collected; each collection starts its own upstream collection and feeds every
 * list through EtapasMapCollector.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Conjunto_trabajo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EtapasMapFlow(
    private val upstream: Flow<List<Conjunto_trabajo>>,
    private val cultivo: String?,
    private val visitas: RepositorioVisitas,
) : Flow<List<EtapaFenologica>> {
    override suspend fun collect(collector: FlowCollector<List<EtapaFenologica>>) {
        upstream.collect(EtapasMapCollector(collector, cultivo, visitas))
    }
}
