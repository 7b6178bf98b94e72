/*
 * Maps each session state to its usuarioId and emits null while the session has no user; repeated
 * ids are emitted again, not filtered.
 */
package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sesion.EstadoSesion
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UsuarioIdFlow(private val sesion: Flow<EstadoSesion>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        sesion.collect { collector.emit(it.usuarioId) }
    }
}
