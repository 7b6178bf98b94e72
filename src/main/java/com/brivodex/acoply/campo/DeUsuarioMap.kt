package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sesion.EstadoSesion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Pasa cada estado de sesion al id de su usuario (null si no hay sesion).
class DeUsuarioMap(private val sesion: Flow<EstadoSesion>) : Flow<String?> {
  /**
   * Each collect subscribes to the source again, and ids arrive in source order with repeats.
   */
  override suspend fun collect(collector: FlowCollector<String?>) {
    sesion.collect(DeUsuarioMapCollector(collector))
  }
}
