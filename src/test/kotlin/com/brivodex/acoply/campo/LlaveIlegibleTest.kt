/*
 * Checks the screen shown when the stored database key cannot be read. Retrying keeps the error,
 * now with detail about the key. The support button opens a chooser whose shared text names the
 * unreadable key, and the start-over option is present. It then calls empezarDeNuevo directly on a
 * CampoViewModel, outside the screen because restarting ends the process. It expects a Reiniciar
 * event, and the stored phrase must be moved under a key with the apartada suffix.
 */
package com.brivodex.acoply.campo

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.datos.BaseCifrada
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** La llave de la base guardada ya no se puede leer: su pantalla, reintentar, el aviso a soporte y empezar de nuevo. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LlaveIlegibleTest {
    @get:Rule val pantalla = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AcoplyCampoApp>()

    /**
     * Polls for up to 10 seconds, idling the main looper between checks so that work posted from
     * IO reaches the screen.
     */
    private fun esperar(condicion: () -> Boolean) = pantalla.waitUntil(10_000) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        condicion()
    }

    private fun hay(texto: String) = pantalla.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pantallaReintentarSoporteYEmpezarDeNuevo() {
        // The key store is installed before the phrase is written and before the activity starts.
        AlmacenDeLlavesAndroid.instalar()
        // Lo que guarda el cofre ya no se descifra, como cuando el teléfono pierde la llave del Keystore.
        val prefs = app.getSharedPreferences("campo_cifrado", Context.MODE_PRIVATE)
        // commit writes synchronously, so the value that cannot be decrypted is in place before
        // the activity reads it.
        prefs.edit().putString(BaseCifrada.CLAVE_FRASE, "AAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit()

        ActivityScenario.launch(ActividadCampo::class.java).use {
            esperar { hay("No podemos abrir lo guardado en este teléfono") }
            pantalla.onNodeWithText("Reintentar").performClick()
            esperar { hay("Reintentar") && hay("llave de la base") }
            pantalla.onNodeWithText("Copiar este aviso para soporte").performScrollTo().performClick()
            esperar { shadowOf(app).peekNextStartedActivity() != null }
            // The started activity is a chooser, and the shared text sits in the Intent wrapped in
            // its EXTRA_INTENT.
            val elegir = shadowOf(app).nextStartedActivity
            val texto = elegir.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(texto, texto.contains("llave de base ilegible"))
            pantalla.onNodeWithText("Empezar de nuevo y apartar lo de este teléfono").assertExists()
        }

        // «Apartar y reiniciar», lo que confirma su diálogo, sin la pantalla: al reiniciar se cierra el proceso.
        val vm = CampoViewModel(app, app.contenedor)
        // The VM detects the unreadable key on its own, and empezarDeNuevo is called only once
        // llaveIlegible is set.
        esperar { vm.ui.value.llaveIlegible != null }
        // Collection starts before the call, so the test awaits the event that empezarDeNuevo
        // produces.
        val evento = CoroutineScope(Dispatchers.IO).async { vm.eventos.first() }
        vm.empezarDeNuevo()
        esperar { evento.isCompleted }
        assertEquals(Evento.Reiniciar, evento.getCompleted())
        assertTrue(prefs.all.keys.any { it.startsWith(BaseCifrada.CLAVE_FRASE + ".apartada-") })
        // The original key is gone, so the next start finds no stored phrase.
        assertTrue(!prefs.contains(BaseCifrada.CLAVE_FRASE))
    }
}
