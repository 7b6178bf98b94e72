/*
 * Turns each emitted list of Conjunto_trabajo rows into one Sugerencias. Rows of orgId are decoded
 * to VisitaRemota and their hallazgos pooled, then masUsadas ranks the categories and suspected
 * agents.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Conjunto_trabajo

import kotlinx.coroutines.flow.FlowCollector

class SugerenciasMapCollector(
    private val collector: FlowCollector<Sugerencias>,
    private val visitas: RepositorioVisitas,
    private val orgId: String
) : FlowCollector<List<Conjunto_trabajo>> {
    override suspend fun emit(value: List<Conjunto_trabajo>) {
        val hallazgos = value
            .filter { it.org_id == orgId }
            .mapNotNull { VisitaRemota.desde(visitas.json(it.fila)) }
            .flatMap { it.hallazgos }
        val categorias = visitas.masUsadas(hallazgos.mapNotNull { it.categoria })
        val agentes = visitas.masUsadas(hallazgos.mapNotNull { it.agenteSospechado })
        collector.emit(Sugerencias(categorias, agentes))
    }
}
