package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sesion.EstadoSesion
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal class CampoViewModelConteosPendientes(
        private val viewModel: CampoViewModel,
    ) {

        /*
         * Conteos de pendientes según el usuario de la sesión, emitidos
         * junto con la sesión.
         */
        suspend operator fun invoke(
            collector: FlowCollector<Pair<EstadoSesion, Triple<Long, Long, Long>>>,
            sesion: EstadoSesion,
        ) {
            val usuarioId = sesion.usuarioId
            val conteos =
                if (usuarioId == null) {
                    // Sin usuario no hay conteos por dueño: el total
                    // pendiente va en la segunda posición y las otras
                    // quedan en 0.
                    viewModel.c.repositorio.pendientesTotales().map { Triple(0L, it, 0L) }
                } else {
                    // combine waits until each of the three counts has emitted once, then re-emits
                    // the triple whenever any one of them changes.
                    combine(
                        viewModel.c.repositorio.pendientes(usuarioId),
                        viewModel.c.repositorio.pendientesDeOtros(usuarioId),
                        viewModel.c.repositorio.porRevisarAbiertos(usuarioId),
                    ) { a, b, c -> Triple(a, b, c) }
                }
            // emitAll suspends for as long as the counts keep flowing. Each triple is paired with
            // the session it was computed for, so the collector never mixes counts from another
            // user.
            collector.emitAll(conteos.map { sesion to it })
        }
    }
