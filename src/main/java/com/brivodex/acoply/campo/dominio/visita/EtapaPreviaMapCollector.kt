/*
 * Turns each working-set snapshot into the etapaFenologica of the latest completed visit other
 * than visitaId, emitting null when none qualifies.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Conjunto_trabajo
import kotlinx.coroutines.flow.FlowCollector

internal class EtapaPreviaMapCollector(
    private val downstream: FlowCollector<String?>,
    private val visitas: RepositorioVisitas,
    private val visitaId: String,
) : FlowCollector<List<Conjunto_trabajo>> {
    override suspend fun emit(value: List<Conjunto_trabajo>) {
        downstream.emit(
            value.mapNotNull { VisitaRemota.desde(visitas.json(it.fila)) }
                .filter {
                    it.id != visitaId &&
                        it.estado == "completed" &&
                        !it.etapaFenologica.isNullOrBlank()
                }
                .maxByOrNull { it.realizadaEl ?: "" }
                ?.etapaFenologica,
        )
    }
}
