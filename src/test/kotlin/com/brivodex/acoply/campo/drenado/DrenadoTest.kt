package com.brivodex.acoply.campo.drenado

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.brivodex.acoply.Origenes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DrenadoTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** El navegador abre la página de Origenes, la reconoce como propia y «Subirlas ahora» le pide subir. */
    @Test
    fun elNavegadorAbreLaPaginaPropiaYPideSubir() {
        val control = ControlDrenado(MarcaDrenadoAndroid(app), { "2026-01-01T00:00:00Z" }, hayAlmacenamiento = true)
        val nav = NavegadorDrenado(app, control, "AcoplyCampo/prueba", {})
        val web = shadowOf(nav.vista)
        assertEquals("https://${Origenes.HOST_APP}/", web.lastLoadedUrl)
        assertTrue(nav.vista.settings.userAgentString.endsWith(" AcoplyCampo/prueba"))

        web.webViewClient.onPageStarted(nav.vista, NavegadorDrenado.URL_INICIO, null)
        assertEquals(PaginaDrenado.ACOPLY, control.estado.value.pagina)
        // Este WebView no tiene el canal: el conteo queda como no hecho, no como cero.
        web.webViewClient.onPageFinished(nav.vista, NavegadorDrenado.URL_INICIO)
        assertEquals(EstadoPendientes.NoSePudoContar("sin_canal"), control.estado.value.pendientes)
        nav.subirAhora()
        assertTrue(web.lastEvaluatedJavascript.contains("acoplySincronizarPendientes"))

        // En una página ajena no hay con qué subir: se vuelve al inicio.
        nav.vista.loadUrl("https://otro.example/")
        web.webViewClient.onPageStarted(nav.vista, "https://otro.example/", null)
        assertEquals(PaginaDrenado.CARGANDO, control.estado.value.pagina)
        nav.subirAhora()
        assertEquals(NavegadorDrenado.URL_INICIO, web.lastLoadedUrl)
        nav.destruir()
    }

    /** Los informes del puente llevan el control a su fin: la marca de hecho y la limpieza web. */
    @Test
    fun losInformesLlevanElDrenadoHastaSuFinYLaLimpieza() {
        val marca = MarcaDrenadoAndroid(app)
        var ms = 0L
        val control = ControlDrenado(marca, { "2026-01-01T00:00:00Z" }, true, { ms }, limpieza = LimpiezaWebAndroid(app))
        // Con almacenamiento del WebView y sin marca, la pantalla se abre desde el arranque.
        assertTrue(control.estado.value.visible)
        fun informe(ronda: String, total: Int, origen: String = ColasSinSubir.ORIGEN_DEL_INFORME): AccionDrenado? {
            val porTipo = if (total > 0) """{"field_capture":$total}""" else "{}"
            val json = """{"ok":true,"total":$total,"porTipo":$porTipo,"porRevisar":0,"ronda":"$ronda"}"""
            return ColasSinSubir.aceptarMensaje(origen, true, json)?.let(control::alRecibirInforme)
        }

        var ronda = control.pedirConteo()
        // Un informe de otro origen no llega al control.
        assertNull(informe(ronda, 0, origen = "https://app.campo.example"))
        // Un conteo con pendientes ofrece subirlas, y queda anotado.
        assertEquals(AccionDrenado.Subir, informe(ronda, 2))
        assertEquals(2, marca.ultimoConteo())
        // Un cero no basta: pide confirmarlo con otro conteo.
        ronda = control.pedirConteo(); ms = 5_000
        assertEquals(AccionDrenado.Confirmar(1_000L), informe(ronda, 0))
        assertFalse(control.estado.value.hecho)
        // El segundo cero, un segundo y medio después, cierra el drenado.
        ronda = control.pedirConteo(); ms = 6_500
        assertEquals(AccionDrenado.Nada, informe(ronda, 0))
        assertTrue(control.estado.value.hecho && marca.hecho() && marca.limpiezaPendiente())
        control.cerrar()
        assertFalse(control.estado.value.visible)

        control.limpiarSiToca()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(marca.limpiezaPendiente())
        // La marca queda: al volver a abrir la app no hay pantalla del drenado.
        assertFalse(ControlDrenado(marca, { "" }, true).estado.value.visible)
    }
}
