/*
 * Routes each PantallaAplicacionesYTareas destination to its screen composable, passing along the
 * shared view model.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.runtime.Composable
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.PantallaAplicacionesYTareas

/** Las pantallas de tareas y aplicaciones de una huerta, según el destino. */
@Composable
fun ContenidoAplicacionesYTareas(pantalla: PantallaAplicacionesYTareas, vm: CampoViewModel) {
    // Only huertaId is read from each destination, so every screen opens for the huerta that the
    // destination names.
    when (pantalla) {
        is PantallaAplicacionesYTareas.Tareas -> PantallaTareas(pantalla.huertaId, vm)
        is PantallaAplicacionesYTareas.Aplicaciones -> PantallaAplicaciones(pantalla.huertaId, vm)
        is PantallaAplicacionesYTareas.RegistrarAplicacion -> PantallaRegistrarAplicacion(pantalla.huertaId, vm)
    }
}
