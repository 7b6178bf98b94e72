/*
 * Maps each Conjunto_trabajo to a VisitaRemota by passing its fila through visitas.json to
 * VisitaRemota.desde; a null value is emitted as null.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Conjunto_trabajo

import kotlinx.coroutines.flow.FlowCollector

class RemotaMapCollector(
    private val collector: FlowCollector<VisitaRemota?>,
    private val visitas: RepositorioVisitas
) : FlowCollector<Conjunto_trabajo?> {
    override suspend fun emit(value: Conjunto_trabajo?) =
        collector.emit(value?.let { VisitaRemota.desde(visitas.json(it.fila)) })
}
