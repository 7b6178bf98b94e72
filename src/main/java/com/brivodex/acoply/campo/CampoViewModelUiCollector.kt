/*
 * Writes each session-and-counts pair into the view model's UI state, copying the current state so
 * that its other fields are kept.
 */
package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sesion.EstadoSesion
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CampoViewModelUiCollector(
        private val viewModel: CampoViewModel,
    ) : FlowCollector<Pair<EstadoSesion, Triple<Long, Long, Long>>> {

        override suspend fun emit(value: Pair<EstadoSesion, Triple<Long, Long, Long>>) {
            val (sesion, totales) = value
            // The slot order sets each count's meaning; when the session has no user, the middle
            // slot carries the overall pending total.
            val (locales, ajenos, porRevisarAbiertos) = totales
            viewModel._ui.update {
                it.copy(
                    sesion = sesion,
                    pendientes = locales,
                    pendientesDeOtros = ajenos,
                    porRevisar = porRevisarAbiertos,
                )
            }
        }
    }
