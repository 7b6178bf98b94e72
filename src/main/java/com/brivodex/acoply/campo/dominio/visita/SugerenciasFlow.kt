package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Conjunto_trabajo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Las categorías y agentes más usados en los hallazgos de las visitas remotas de la
 * organización.
 */
class SugerenciasFlow(
    private val flow: Flow<List<Conjunto_trabajo>>,
    private val visitas: RepositorioVisitas,
    private val orgId: String
) : Flow<Sugerencias> {
    override suspend fun collect(collector: FlowCollector<Sugerencias>) =
        flow.collect(SugerenciasMapCollector(collector, visitas, orgId))
}
