package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Conjunto_trabajo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** La visita remota guardada en el conjunto de trabajo, si lo hay, como dominio. */
class RemotaFlow(
    private val flow: Flow<Conjunto_trabajo?>,
    private val visitas: RepositorioVisitas
) : Flow<VisitaRemota?> {
    /**
     * Each collection collects the source again, mapping every emission through
     * RemotaMapCollector.
     */
    override suspend fun collect(collector: FlowCollector<VisitaRemota?>) =
        flow.collect(RemotaMapCollector(collector, visitas))
}
