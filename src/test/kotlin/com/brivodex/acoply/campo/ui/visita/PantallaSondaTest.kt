/*
 * Tests the soil step of a visit without a server. Before each test, it writes a session, a probe,
 * a pH calibration, a humidity threshold and an orchard straight into the local work-set tables.
 * It then creates a visit and renders only the visit content of a fresh CampoViewModel inside an
 * empty ComponentActivity. Readings are saved either by typing into fields found by test tag or by
 * reading the probe, whose values come from a file in filesDir. Each test checks the rows in the
 * local database and the status texts in the list.
 */
package com.brivodex.acoply.campo.ui.visita

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.AcoplyCampoApp
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.sonda.LecturasDeVisita
import com.brivodex.acoply.campo.dominio.visita.TipoVisita
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sesion.Sesion
import com.brivodex.acoply.campo.ui.TemaAcoply
import com.brivodex.acoply.sonda.SensorUsbHid
import java.io.File
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** El paso de suelo de la visita: lecturas a mano y con la sonda USB, y la lista de lo tomado. */
@RunWith(RobolectricTestRunner::class)
class PantallaSondaTest {
    /**
     * The app's own Application, so its contenedor is the same one the screen reads and writes.
     */
    private val app = ApplicationProvider.getApplicationContext<AcoplyCampoApp>()

    init {
        AlmacenDeLlavesAndroid.instalar()
        // La actividad vacía en la que la regla de Compose pone la pantalla.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    @get:Rule
    val compose = createComposeRule()

    private val c = app.contenedor
    private lateinit var visitaId: String

    @Before
    fun visitaEnCaptura() {
        c.sesion.iniciar(Sesion("acceso", "refresco", Long.MAX_VALUE, "u1"))
        val q = c.base.conjuntoTrabajoQueries
        // The probe's serial THE-0042 matches the serie line the probe test writes, which ties the
        // read session to device s1.
        q.guardar("sondas", "s1", "o1", null, """{"id":"s1","org_id":"o1","serial":"THE-0042","label":"Sonda 1","active":true}""", "t0")
        // pH calibration for s1 with offset -0.2 and scale 1; the probe test expects pH to be
        // listed as corrected.
        q.guardar(
            "calibraciones", "c1", "o1", null,
            """{"org_id":"o1","device_id":"s1","variable":"ph","valid_from":"2025-01-01","offset_value":-0.2,"scale_value":1}""", "t0",
        )
        // Humidity plausible range 10–60 for Aguacate: 30 is accepted, while 65 is saved with an
        // observation.
        q.guardar(
            "umbrales_sensor", "u1", "o1", null,
            """{"org_id":"o1","variable":"humedad","crop_type":"Aguacate","plausible_min":10,"plausible_max":60}""", "t0",
        )
        q.guardar("huertas", "h1", "o1", "h1", """{"id":"h1","org_id":"o1","name":"El Mirador","crop":"Aguacate"}""", "t0")
        val huerta = Huerta("h1", "o1", "El Mirador", null, "Aguacate", null, null, null, null)
        visitaId = c.visitas.crear(huerta, TipoVisita.DIAGNOSTICO, "Revisar el suelo")
        // Built by hand over the same container, because no app activity or ViewModel provider is
        // in play.
        val vm = CampoViewModel(app, c)
        compose.setContent {
            TemaAcoply {
                val ui by vm.ui.collectAsState()
                (ui.pila.last() as? PantallaDeVisita)?.let { ContenidoDeVisita(it, ui, vm) }
            }
        }
        vm.ir(PantallaDeVisita.Captura(visitaId))
    }

    /**
     * The rows the local database holds as readings of this visit.
     */
    private fun lecturas() = c.base.visitaQueries.lecturasDeVisita(visitaId).executeAsList()

    /** Del paso de suelo de la captura a la pantalla de la sonda. */
    private fun abrirSuelo() {
        compose.onAllNodesWithText("Suelo").onFirst().performClick()
        compose.onNodeWithText("Tomar lectura de suelo").performScrollTo().performClick()
    }

    private fun escribir(clave: String, texto: String) =
        compose.onNodeWithTag(clave).performScrollTo().performTextInput(texto)

    private fun guardarAMano(vararg campos: Pair<String, String>) {
        // The count taken before saving tells the wait when exactly one new reading is stored.
        val antes = lecturas().size
        abrirSuelo()
        campos.forEach { (clave, texto) -> escribir(clave, texto) }
        compose.onNodeWithText("Guardar lectura").performScrollTo().performClick()
        compose.waitUntil(10_000) { lecturas().size == antes + 1 }
        // Lets Compose settle after the save, before the next step touches the screen.
        compose.waitForIdle()
    }

    private fun veo(texto: String) {
        // Matches in the unmerged tree, so the text node itself is found rather than a merged
        // parent.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(texto, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(texto, useUnmergedTree = true).performScrollTo()
    }

    @Test
    fun lecturasAManoAceptadaObservadaRechazadaYLoIlegibleMarcado() {
        abrirSuelo()
        // A non-number shows its message and keeps «Guardar lectura» disabled.
        escribir("humedad", "abc")
        veo("«abc» no es un número.")
        compose.onNodeWithText("Guardar lectura").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Volver a la visita").performClick()

        // Three saves: 30 is inside 10–60, 65 is above 60, and pH 15 is outside 0–14.
        guardarAMano("ph" to "6.5", "humedad" to "30")
        guardarAMano("ph" to "6.5", "humedad" to "65")
        guardarAMano("ph" to "15")
        compose.onAllNodesWithText("Suelo").onFirst().performClick()
        veo("3 lecturas")

        abrirSuelo()
        veo("Lecturas de esta visita (3)")
        veo("Aceptada")
        veo("Con observación")
        veo("Humedad: 65 % está fuera del rango habitual (10–60); revisa la sonda.")
        veo("Rechazada")
        veo("pH: 15 está fuera de lo físicamente posible (0–14); se descarta ese campo.")
    }

    @Test
    fun laSondaSeLeeHastaEstabilizarseYSeCorrigeConSuPerfil() {
        // Lines of index=value under the seeded probe's serial, read by the probe code from this
        // file.
        File(app.filesDir, SensorUsbHid.ARCHIVO).writeText("serie=THE-0042\n0=221\n1=312\n2=480\n3=65\n4=41\n5=12\n6=90\n")
        abrirSuelo()
        compose.onNodeWithText("Leer la sonda").performScrollTo().performClick()
        // The read runs until it stabilizes, hence the long timeout.
        compose.waitUntil(60_000) { lecturas().isNotEmpty() }
        compose.waitForIdle()

        val p = jsonCampo.parseToJsonElement(lecturas().single().payload).jsonObject
        // The session records the device resolved from the serial, s1.
        assertEquals("s1", p.getValue("session").jsonObject.getValue("sensor_device_id").jsonPrimitive.content)
        // The saved payload must mark the reading as stabilized.
        assertEquals(true, LecturasDeVisita.estabilizadaDe(p))
        abrirSuelo()
        veo("Aceptada")
        veo("pH 6.3 · Humedad 31.2 % · Temperatura 22.1 °C · Conductividad 480 µS/cm · Nitrógeno (N) 41 mg/kg · Fósforo (P) 12 mg/kg · Potasio (K) 90 mg/kg")
        veo("Valores corregidos con el perfil de calibración vigente del equipo: pH.")
    }
}
