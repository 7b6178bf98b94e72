/*
 * Routes each visit screen variant to its composable and provides a per-visit VisitaViewModel.
 * ContenidoDeVisita chooses the screen and passes the shared CampoViewModel along, while
 * visitaViewModel creates or reuses the view model stored for a visit id and sends its notices
 * through CampoViewModel.avisar.
 */
package com.brivodex.acoply.campo.ui.visita

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.contenedor
import com.brivodex.acoply.campo.EstadoUi
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.visita.VisitaViewModel

/**
 * Muestra la pantalla de visita que corresponde a la variante recibida.
 */
@Composable
internal fun ContenidoDeVisita(
    pantalla: PantallaDeVisita,
    ui: EstadoUi,
    vm: CampoViewModel,
) {
    // Only Captura also receives the UI state; the other screens get their ids and the shared view
    // model.
    when (pantalla) {
        is PantallaDeVisita.Nueva -> PantallaNuevaVisita(pantalla.huertaId, vm)
        is PantallaDeVisita.Captura -> PantallaCapturaVisita(pantalla.visitaId, ui, vm)
        is PantallaDeVisita.Hallazgo ->
            PantallaHallazgo(pantalla.visitaId, pantalla.hallazgo, vm)
        is PantallaDeVisita.Camara -> PantallaCamara(pantalla.visitaId, pantalla.hallazgo, vm)
        is PantallaDeVisita.Mezcla -> PantallaMezcla(pantalla.visitaId, vm)
        is PantallaDeVisita.Sonda -> PantallaSonda(pantalla.visitaId, vm)
        is PantallaDeVisita.Foto -> PantallaFoto(pantalla.visitaId, pantalla.fotoId, vm)
        is PantallaDeVisita.Historial ->
            PantallaHistorialVisita(pantalla.visitaId, vm)
    }
}

/** Obtiene el VisitaViewModel de la visita, guardado con una clave propia por visitaId. */
@Composable
internal fun visitaViewModel(
    visitaId: String,
    vm: CampoViewModel,
): VisitaViewModel {
    // Uses the application context because the view model can outlive the activity.
    val aplicacion = LocalContext.current
        .applicationContext as Application
    val contenedor = contenedor()
    // Each visit id gets its own stored instance, so reopening visit "42" returns the one under
    // "visita-42". The factory runs only when none exists yet.
    return viewModel(
        key = "visita-$visitaId",
        factory = viewModelFactory {
            initializer {
                // The avisar reference is bound to the vm passed at first creation, and later
                // calls reuse that instance.
                VisitaViewModel(
                    aplicacion = aplicacion,
                    contenedor = contenedor,
                    visitaId = visitaId,
                    avisar = vm::avisar,
                )
            }
        },
    )
}
