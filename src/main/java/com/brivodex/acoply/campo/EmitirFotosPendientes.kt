package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sesion.EstadoSesion
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emite las fotos pendientes del usuario de la sesión. Si la sesión aún no
 * trae usuario, emite las pendientes totales.
 */
internal suspend fun FlowCollector<Long>.emitirFotosPendientes(
    sesion: EstadoSesion,
    viewModel: CampoViewModel,
) {
    val usuarioId = sesion.usuarioId
    // With no user id yet, the total pending count is used instead.
    val pendientes =
        usuarioId?.let(viewModel.c.repoVisitas::fotosPendientes)
            ?: viewModel.c.repoVisitas.fotosPendientesTotales()
    // Suspends until this flow completes; a later session change does not switch it.
    emitAll(pendientes)
}
