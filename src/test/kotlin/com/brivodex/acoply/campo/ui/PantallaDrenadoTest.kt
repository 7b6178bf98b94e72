/*
 * Checks that the draining screen opens at start when an app_webview folder exists in the data
 * directory. It also checks that «Subirlas ahora» reloads the start page after the WebView has
 * left it, and that postponing and reopening bring the screen back.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import androidx.lifecycle.ViewModelProvider
import com.brivodex.acoply.campo.ActividadCampo
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.drenado.NavegadorDrenado
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** La pantalla del drenado abre al arrancar si la versión anterior dejó almacenamiento web. */
@RunWith(RobolectricTestRunner::class)
class PantallaDrenadoTest {
    init {
        AlmacenDeLlavesAndroid.instalar()
        // This runs before the rule's property is set up, so the folder already exists when the
        // activity launches; an empty directory is enough here.
        File(ApplicationProvider.getApplicationContext<android.app.Application>().applicationInfo.dataDir, "app_webview").mkdirs()
    }

    @get:Rule
    val regla = createAndroidComposeRule<ActividadCampo>()

    @Test
    fun abreAlArrancarSubeSeAplazaYSeReabre() {
        regla.onNodeWithText("Revisando la versión anterior").assertExists()
        // Sin conteo ni página propia, «Subirlas ahora» vuelve a cargar la página de inicio.
        val vista = ViewModelProvider(regla.activity)[CampoViewModel::class.java].navegadorDrenadoActual!!.vista
        val web = shadowOf(vista)
        vista.loadUrl("https://otro.example/")
        // The client is told of the foreign page directly, so the screen's state follows that
        // navigation.
        web.webViewClient.onPageStarted(vista, "https://otro.example/", null)
        regla.onNodeWithText("Subirlas ahora").performClick()
        // The Robolectric shadow records the last loaded URL, which must be the start page again.
        assertEquals(NavegadorDrenado.URL_INICIO, web.lastLoadedUrl)

        regla.onNodeWithText("Otro momento").performClick()
        regla.onNodeWithText("Reabrir el guardado").performClick()
        regla.onNodeWithText("Revisando la versión anterior").assertExists()
    }
}
