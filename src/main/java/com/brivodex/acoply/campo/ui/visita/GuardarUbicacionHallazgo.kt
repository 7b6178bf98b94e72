package com.brivodex.acoply.campo.ui.visita

import androidx.compose.runtime.MutableState
import com.brivodex.acoply.campo.visita.VisitaViewModel

/**
 * Anota la ubicación del hallazgo con el uuid dado y, al terminar, apaga el indicador de ubicación.
 */
internal suspend fun guardarUbicacionHallazgo(
    visitaVm: VisitaViewModel,
    uuid: String,
    ubicando: MutableState<Boolean>,
) {
    // Cleared only after the suspend call returns, so the indicator stays on while the location is
    // being written.
    visitaVm.anotarUbicacion(uuid)
    ubicando.value = false
}
