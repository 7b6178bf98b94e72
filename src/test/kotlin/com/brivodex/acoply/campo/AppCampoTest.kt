/*
 * Drives the field app through ActividadCampo against the test server inherited from
 * PruebaDeCampo. It covers signing in, syncing from the menu, signing out with unsent captures and
 * recovering set-aside data on a fresh start. Most tests first call entrar, then use the helper
 * encolarLabor, which leaves exactly one unsent capture that the later messages count.
 */
package com.brivodex.acoply.campo

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.brivodex.acoply.campo.dominio.NuevaLabor
import com.brivodex.acoply.campo.fotos.FotosDeCamara
import com.brivodex.acoply.campo.sesion.EstadoSesion
import com.brivodex.acoply.campo.util.hoyEnMexico
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
/** Los trabajos del armazón de la app, manejados desde ActividadCampo contra el servidor de prueba. */
class AppCampoTest : PruebaDeCampo() {

    /** Encola una labor en la primera huerta: una captura sin subir. */
    private fun encolarLabor() {
        // first { it.isNotEmpty() } blocks until the synced orchards arrive, so the labor is never
        // recorded against an empty list.
        val huerta = runBlocking { c.repositorio.huertas().first { it.isNotEmpty() }.first() }
        c.registrarLabor.registrar(NuevaLabor(huerta, "Poda", "", hoyEnMexico(c.reloj)), emptyList())
    }

    @Test
    fun entrarTraeLasHuertasYUnRegresoAjenoNoCambiaLaSesion() {
        entrar()
        esperar { hay("El Mirador") }
        val sesion = c.sesion.estado.value
        // A return link whose state belongs to another sign-in flow; the session must stay equal
        // to the value captured just before.
        entregarEnlace("https://app.cosecha.example/movil/sso?code=otro&state=de-otro-viaje")
        // A condition that is always true makes one pass that idles the main looper, so the link
        // is handled before the comparison.
        esperar { true }
        assertEquals(sesion, c.sesion.estado.value)
    }

    @Test
    fun sincronizarDesdeElMenuDaSuResumen() {
        entrar()
        esperar { hay("El Mirador") && !hay("Todo al día.") }
        encolarLabor()
        app.onNodeWithContentDescription("Más").performClick()
        app.onNodeWithText("Sincronizar ahora").performClick()
        // The single labor queued above is reported as 1 upload.
        esperar { hay("Sincronizado: 1 subidas.") }
    }

    @Test
    fun cerrarSesionPideConfirmarConCapturasSinSubirYYaNoMuestraSusFotosSueltas() {
        entrar()
        esperar { hay("El Mirador") }
        encolarLabor()
        // Una foto de la cámara cuya visita ya no está: queda suelta para esta cuenta.
        FotosDeCamara.nuevo(app.activity, "visita-que-no-esta", null).writeBytes(jpeg())
        // The time passed is one second after now, so it is later than the file just written.
        FotosDeCamara.recuperar(c, app.activity, System.currentTimeMillis() + 1_000)
        val vm = ViewModelProvider(app.activity)[CampoViewModel::class.java]
        // Once the list is refreshed on the UI thread, huerfanas must hold the loose photo before
        // signing out.
        app.runOnUiThread { vm.refrescarHuerfanas() }
        esperar { vm.huerfanas.value.isNotEmpty() }
        esperar { hay("1 sin subir") }
        app.onNodeWithContentDescription("Más").performClick()
        app.onNodeWithText("Cerrar sesión").performClick()
        // The confirmation counts the one queued labor, and the loose photo is not part of that
        // count.
        esperar { hay("Hay 1 captura sin subir") }
        app.onNodeWithText("Cerrar de todos modos").performClick()
        esperar { c.sesion.estado.value == EstadoSesion.SinSesion }
        // After sign-out the orphan list empties, so the old account's loose photos are no longer
        // offered.
        esperar { vm.huerfanas.value.isEmpty() }
    }

    @Test
    fun loApartadoSeRecuperaAlVolverAAbrirYSeAvisa() {
        entrar()
        esperar { hay("El Mirador") }
        encolarLabor()
        c.apartarLoGuardado()
        // Lo que hace el teléfono al volver a arrancar: un Contenedor y un VM nuevos sobre lo apartado.
        val vm = CampoViewModel(app.activity.application, Contenedor(app.activity.application))
        // The first event is awaited on IO in the background, so esperar can keep idling the main
        // looper while the new VM starts.
        val evento = CoroutineScope(Dispatchers.IO).async { vm.eventos.first() }
        esperar { evento.isCompleted }
        assertEquals(
            Evento.Mensaje("El teléfono volvió a abrir lo que estaba apartado: 1 captura de vuelta, para subir."),
            evento.getCompleted(),
        )
    }
}
