package com.brivodex.acoply.campo.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.AcoplyCampoApp
import com.brivodex.acoply.campo.ActividadCampo
import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.NuevaLabor
import com.brivodex.acoply.campo.dominio.Tarea
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.dominio.visita.TipoVisita
import com.brivodex.acoply.campo.sso.ResultadoSso
import com.brivodex.acoply.servidor.ServidorDePrueba
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** «Sin subir», «Por revisar» y las capturas no entregadas, por ActividadCampo contra el servidor de prueba. */
@RunWith(RobolectricTestRunner::class)
class ColasDeCampoTest {
    init {
        AlmacenDeLlavesAndroid.instalar()
    }

    @get:Rule
    val regla = createAndroidComposeRule<ActividadCampo>()
    private val c: Contenedor = ApplicationProvider.getApplicationContext<AcoplyCampoApp>().contenedor

    /** Entra como lo hace el navegador (authorize, vuelta y canje) y baja el conjunto de trabajo. */
    private fun entrar(): String = runBlocking {
        val idp = URL(c.sso.urlDeInicio()).openConnection() as HttpURLConnection
        idp.instanceFollowRedirects = false
        val usuario = (c.sso.completar(idp.getHeaderField("Location")) as ResultadoSso.Listo).sesion.usuarioId
        c.vuelta.correr()
        usuario
    }

    private fun labor(huerta: Huerta, tipo: String) =
        c.registrarLabor.registrar(NuevaLabor(huerta, tipo, "", LocalDate(2025, 6, 20)), emptyList())

    private fun moverTarea(actual: EstadoTarea, nuevo: EstadoTarea) =
        c.cambiarEstadoTarea.cambiar(BORRADA, actual, nuevo, null, true, "Huerta borrada")

    private fun vuelta() = runBlocking { c.vuelta.correr() }

    private fun menu(opcion: String) {
        regla.onNodeWithContentDescription("Más").performClick()
        regla.onNodeWithText(opcion, substring = true).performClick()
    }

    private fun hay(texto: String) = regla.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Lo que la app mandó a compartir: el intent dentro del selector. */
    private fun compartido(): Intent {
        val app = shadowOf(regla.activity.application)
        esperar { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /** Espera cuadro a cuadro; entre uno y otro corre lo que la app dejó para el hilo principal desde IO. */
    private fun esperar(que: () -> Boolean) = regla.waitUntil(10_000) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        que()
    }

    /** Sin subir: la cola y sus fotos con sus cuentas; las detenidas se reintentan y «Sincronizar ahora» sube todo. */
    @Test
    fun sinSubirCuentaLaColaYReintentaLasDetenidas() {
        entrar()
        val visita = c.visitas.crear(MIRADOR, TipoVisita.DIAGNOSTICO, "Revisión")
        vuelta()
        c.visitas.agregarFoto(visita, null, JPEG, "image/jpeg", 1, 1, null)
        // Storage la rechaza cinco veces (la org salió del alcance): queda detenida.
        servidor.retirarOrg(ORG)
        runBlocking { repeat(5) { c.fotos.subirPendientes() } }
        servidor.devolverOrg(ORG)
        labor(MIRADOR, "Poda")

        menu("Sin subir (1)")
        regla.onNodeWithText("1 captura sin subir").assertExists()
        regla.onNodeWithText("Poda · El Mirador", substring = true).assertExists()
        regla.onNodeWithText("Además, 1 foto de visita", substring = true).assertExists()
        regla.onNodeWithText("1 foto detenida", substring = true).assertExists()
        regla.onNodeWithText("Reintentar subidas detenidas").performClick()
        esperar { !hay("1 foto detenida") }
        regla.onNodeWithText("Sincronizar ahora").performClick()
        esperar { hay("Todo está subido.") && !hay("Además") }
    }

    /** Por revisar: un rechazo se reintenta o se marca como entendido; uno que bloquea se aparta con lo que espera detrás. */
    @Test
    fun porRevisarReintentaArchivaYAparta() {
        entrar()
        labor(BORRADA_HUERTA, "Riego")
        val visita = c.visitas.crear(BORRADA_HUERTA, TipoVisita.DIAGNOSTICO, "Revisión")
        vuelta()
        // El avance de la visita rechazada espera detrás de ella.
        c.visitas.agregarFoto(visita, null, JPEG, "image/jpeg", 1, 1, null)

        menu("Por revisar")
        regla.onNodeWithText("Apartar esta visita y lo que depende de ella").performClick()
        esperar { hay("¿Apartar esta visita?") }
        regla.onNodeWithText("el inicio de la visita, 1 captura que depende de él y 1 foto sin subir", substring = true).assertExists()
        regla.onNodeWithText("Apartar").performClick()
        esperar { hay("Capturas no entregadas") }
        esperar { hay("Apartada con lo que dependía de ella") }

        regla.onNodeWithText("Reintentar").performClick()
        esperar { hay("Nada por revisar.") }
        esperar { hay("De vuelta en la cola") }
        // Rechazada otra vez, se marca como entendida y deja la lista.
        vuelta()
        esperar { hay("Riego · Huerta borrada") }
        regla.onNodeWithText("Entendido").performClick()
        esperar { hay("Nada por revisar.") }
    }

    /** Las no entregadas se comparten en un ZIP (JSON y fotos) y en texto para soporte; devolver se niega si la tarea ya se movió. */
    @Test
    fun lasNoEntregadasSeCompartenYNoVuelvenSiYaSeMovieron() {
        val usuario = entrar()
        val visita = c.visitas.crear(BORRADA_HUERTA, TipoVisita.DIAGNOSTICO, "Revisión")
        moverTarea(EstadoTarea.PENDIENTE, EstadoTarea.EN_PROCESO)
        vuelta()
        val foto = c.visitas.agregarFoto(visita, null, JPEG, "image/jpeg", 1, 1, null)
        val tarea = c.base.porRevisarQueries.abiertosDeUsuario(usuario).executeAsList().single { it.kind == "tarea.estado" }
        c.noEntregadas.apartar(usuario, visita)
        c.noEntregadas.apartar(usuario, tarea.client_uuid)
        // La tarea se movió después en el teléfono: su cambio apartado ya no puede volver.
        moverTarea(EstadoTarea.EN_PROCESO, EstadoTarea.HECHA)

        menu("Por revisar")
        regla.onNodeWithText("Compartir").performScrollTo().performClick()
        val zip = compartido()
        assertEquals("application/zip", zip.type)
        // Se lee por el FileProvider. Sin cerrarlo: cerrar su descriptor en Robolectric pide abrir java.io al JDK.
        val z = ZipInputStream(regla.activity.contentResolver.openInputStream(zip.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
        val entradas = generateSequence { z.nextEntry }.associate { it.name to z.readBytes() }
        val json = entradas.getValue("capturas-no-entregadas.json").decodeToString()
        assertTrue(json.contains(visita) && json.contains(tarea.client_uuid))
        assertArrayEquals(JPEG, entradas.getValue("fotos/${foto.fotoId}.jpg"))

        regla.onNodeWithText("Avisar a soporte").performScrollTo().performClick()
        val soporte = compartido()
        assertTrue(soporte.getStringExtra(Intent.EXTRA_TEXT)!!.contains("2 grupo(s)"))

        // El segundo grupo es el de la tarea: no vuelve, y se dice por qué en vez de preguntar.
        regla.onAllNodesWithText("Devolver al reintento")[1].performScrollTo().performClick()
        esperar { hay("Esta tarea ya se movió después en este teléfono") }
        assertFalse(hay("¿Devolverlas al reintento?"))
    }

    companion object {
        const val ORG = "0190a1b2-0000-7000-8000-0000000000a1"
        val MIRADOR = Huerta("0190a1b2-0000-7000-8000-0000000000b1", ORG, "El Mirador", "HV-01", "Aguacate", "Hass", null, 12.5, null)

        /** Una huerta y una tarea que el servidor ya no tiene: lo que se les capture vuelve rechazado. */
        val BORRADA_HUERTA = Huerta("0190a1b2-0000-7000-8000-0000000000b9", ORG, "Huerta borrada", null, "Aguacate", "Hass", null, 3.0, null)
        val BORRADA = Tarea(
            "0190a1b2-0000-7000-8000-0000000000c9", ORG, BORRADA_HUERTA.id, null, "Deshierbe", null, null,
            null, null, EstadoTarea.PENDIENTE, null, null, null, null, null,
        )

        /** Un JPEG mínimo: inicio y fin de imagen. */
        val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())

        lateinit var servidor: ServidorDePrueba

        /** La app lee el servidor al crearse, antes que la prueba: se arranca antes que ella. */
        @JvmStatic
        @BeforeClass
        fun arrancar() {
            servidor = ServidorDePrueba.iniciar()
            System.setProperty(Contenedor.AJUSTE_SERVIDOR, servidor.urlBase)
        }

        @JvmStatic
        @AfterClass
        fun detener() {
            servidor.detener()
            System.clearProperty(Contenedor.AJUSTE_SERVIDOR)
        }
    }
}
