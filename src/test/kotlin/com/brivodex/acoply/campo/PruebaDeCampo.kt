package com.brivodex.acoply.campo

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.sesion.EstadoSesion
import com.brivodex.acoply.servidor.ServidorDePrueba
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * La app manejada como una persona desde ActividadCampo: el servidor de prueba de la clase (la app lo
 * lee al crearse, antes de cada prueba), el llavero del teléfono y la entrada por el IdP de prueba.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PruebaDeCampo {
    companion object {
        lateinit var servidor: ServidorDePrueba

        @JvmStatic @BeforeClass
        fun arrancarServidor() {
            AlmacenDeLlavesAndroid.instalar()
            servidor = ServidorDePrueba.iniciar()
            System.setProperty(Contenedor.AJUSTE_SERVIDOR, servidor.urlBase)
        }

        @JvmStatic @AfterClass
        fun detenerServidor() {
            servidor.detener()
            System.clearProperty(Contenedor.AJUSTE_SERVIDOR)
        }
    }

    @get:Rule val app = createAndroidComposeRule<ActividadCampo>()

    val c: Contenedor get() = ApplicationProvider.getApplicationContext<AcoplyCampoApp>().contenedor

    /**
     * Espera cuadro a cuadro; entre uno y otro corre lo que la app dejó para el hilo principal desde IO.
     * Un cuadro que Compose rehúsa medir porque ya mide otro se vuelve a mirar en el siguiente.
     */
    fun esperar(condicion: () -> Boolean) = app.waitUntil(10_000) {
        Thread.sleep(20)
        try {
            shadowOf(Looper.getMainLooper()).idle()
            condicion()
        } catch (e: IllegalArgumentException) {
            if (e.message != "performMeasureAndLayout called during measure layout") throw e
            false
        }
    }

    fun hay(texto: String) = app.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Una foto como la que deja la cámara. */
    fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * El enlace que el navegador entrega a la actividad abierta, como lo hace Android. La actividad
     * cambia después su propio intent; se le devuelve el de la prueba, con el que ActivityScenario
     * la reconoce para cerrarla.
     */
    fun entregarEnlace(enlace: String) = app.runOnUiThread {
        val original = app.activity.intent
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse(enlace)))
        app.activity.intent = original
    }

    /** Toca «Entrar»; el navegador sigue la URL hasta el redirect del IdP de prueba y lo devuelve a la app. */
    fun entrar() {
        esperar { hay("Entrar") }
        app.onNodeWithText("Entrar").performClick()
        esperar { shadowOf(app.activity).peekNextStartedActivity() != null }
        val idp = URL(shadowOf(app.activity).nextStartedActivity.data.toString()).openConnection() as HttpURLConnection
        idp.instanceFollowRedirects = false
        entregarEnlace(idp.getHeaderField("Location"))
        esperar { c.sesion.estado.value is EstadoSesion.Activa }
    }
}
