/*
 * Adapts a flow of Por_revisar lists into a flow of string lists by wrapping each downstream
 * collector in RechazosMapCollector.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Por_revisar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** El flow de rechazos pasado por [RechazosMapCollector]. */
internal class RechazosFlow(
    private val flow: Flow<List<Por_revisar>>
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) =
        flow.collect(RechazosMapCollector(collector))
}
