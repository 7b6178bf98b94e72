/*
 * Maps each working-set snapshot to the EtapaFenologica list for cultivo: rows are parsed,
 * unreadable ones dropped, and delCultivo picks matches.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Conjunto_trabajo
import kotlinx.coroutines.flow.FlowCollector

internal class EtapasMapCollector(
    private val downstream: FlowCollector<List<EtapaFenologica>>,
    private val cultivo: String?,
    private val visitas: RepositorioVisitas,
) : FlowCollector<List<Conjunto_trabajo>> {
    override suspend fun emit(value: List<Conjunto_trabajo>) {
        downstream.emit(
            cultivo?.takeIf(String::isNotBlank)?.let { nombre ->
                EtapaFenologica.delCultivo(
                    value.mapNotNull { EtapaFenologica.desde(visitas.json(it.fila)) },
                    nombre,
                )
            }.orEmpty(),
        )
    }
}
