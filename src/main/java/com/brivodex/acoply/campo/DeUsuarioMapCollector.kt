/*
 * Collector used by DeUsuarioMap: it forwards every session state downstream as only its user id,
 * null without a session, repeats included.
 */
package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sesion.EstadoSesion

import kotlinx.coroutines.flow.FlowCollector

class DeUsuarioMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<EstadoSesion> {
  override suspend fun emit(value: EstadoSesion) {
    collector.emit(value.usuarioId)
  }
}
