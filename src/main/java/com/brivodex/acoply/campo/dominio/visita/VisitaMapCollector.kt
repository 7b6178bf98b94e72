/*
 * Converts each Visita_local with VisitaLocal.desde, giving it a new VisitaUuidSupplier over
 * visitas.uuid on every emission; a null row is emitted as null.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Visita_local

import kotlinx.coroutines.flow.FlowCollector

class VisitaMapCollector(
    private val collector: FlowCollector<VisitaLocal?>,
    private val visitas: RepositorioVisitas
) : FlowCollector<Visita_local?> {
    override suspend fun emit(value: Visita_local?) =
        collector.emit(value?.let { VisitaLocal.desde(it, VisitaUuidSupplier(visitas.uuid)) })
}
