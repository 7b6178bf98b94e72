package com.brivodex.acoply.campo.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.ActividadCampo
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.campo.util.LecturaNumero
import com.brivodex.acoply.campo.util.interpretarNumero
import com.brivodex.acoply.servidor.ServidorDePrueba
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Las huertas del usuario, su ficha, labores, tareas y aplicaciones, por la app contra el servidor de prueba. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HuertasTest {
    @get:Rule
    val compose = createAndroidComposeRule<ActividadCampo>()

    companion object {
        private lateinit var servidor: ServidorDePrueba

        // La app lee el ajuste al armar su Contenedor, antes de cada prueba: el servidor va antes.
        @JvmStatic
        @BeforeClass
        fun arrancar() {
            AlmacenDeLlavesAndroid.instalar()
            servidor = ServidorDePrueba.iniciar(puerto = 0)
            System.setProperty(Contenedor.AJUSTE_SERVIDOR, servidor.urlBase)
        }

        @JvmStatic
        @AfterClass
        fun detener() {
            servidor.detener()
            System.clearProperty(Contenedor.AJUSTE_SERVIDOR)
        }
    }

    /** Entra como el navegador: «Entrar», authorize y vuelta por el enlace; después la app sincroniza. */
    private fun entrar() {
        compose.waitUntilExactlyOneExists(hasText("Entrar"), 10_000)
        compose.onNodeWithText("Entrar").performClick()
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val c = URL(shadowOf(compose.activity).nextStartedActivity.data.toString()).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        vm().regresoSso(c.getHeaderField("Location"))
        compose.waitUntilExactlyOneExists(hasText("El Mirador"), 20_000)
        // El aviso de la sincronización tapa la parte de abajo mientras se ve.
        compose.waitUntilDoesNotExist(hasText("Todo al día."), 20_000)
    }

    @Test
    fun recorreLasHuertasYAbreUna() {
        entrar()
        compose.onNodeWithText("La Cañada").assertExists()
        assertEquals(2, compose.onAllNodes(hasText("Huertos del Valle")).fetchSemanticsNodes().size)
        compose.onNodeWithText("El Mirador").performClick()
        compose.waitUntilExactlyOneExists(hasText("Registrar labor"), 10_000)
        compose.onNodeWithText("Tareas").assertExists()
    }

    private fun abrirHuerta() {
        compose.onNodeWithText("El Mirador").performClick()
        compose.waitUntilExactlyOneExists(hasText("Registrar labor") and hasClickAction(), 10_000)
    }

    private fun sincronizar() {
        compose.onNodeWithContentDescription("Más").performClick()
        compose.onNodeWithText("Sincronizar ahora").performClick()
    }

    @Test
    fun registraUnaLaborQueSubeConLaSincronizacion() {
        entrar()
        abrirHuerta()
        compose.onNode(hasText("Registrar labor") and hasClickAction()).performClick()
        compose.waitUntilExactlyOneExists(hasText("Poda"), 10_000)
        compose.onNodeWithText("Poda").performClick()
        compose.onNodeWithText("Notas de la labor (opcional)").performTextInput("Lote norte")
        compose.onNode(hasText("Registrar labor") and hasClickAction()).performScrollTo().performClick()

        // De vuelta en la huerta, la labor espera en la cola y sube con la siguiente sincronización.
        val labor = hasText("Poda · El Mirador · ${vm().hoy()}")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Ver aplicaciones")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(labor)
        compose.onNode(hasText("Sin subir") and hasAnyAncestor(hasAnyChild(labor))).assertExists()
        sincronizar()
        compose.waitUntilExactlyOneExists(hasText("Subida") and hasAnyAncestor(hasAnyChild(labor)), 20_000)
    }

    /** Lo que está en la tarjeta de la lista que muestra [texto]. */
    private fun enLaTarjetaDe(texto: String) =
        hasAnyAncestor(hasAnyDescendant(hasText(texto)) and hasAnyAncestor(hasScrollToNodeAction()))

    @Test
    fun mueveUnaTareaConSusReglas() {
        entrar()
        abrirHuerta()
        compose.onNodeWithText("Tareas").performClick()
        val podar = "Podar ramas bajas del lote norte"
        compose.waitUntilExactlyOneExists(hasText(podar), 10_000)

        // «No se pudo» pide un motivo; sin él, el diálogo se queda con el aviso.
        compose.onNode(hasText("No se pudo") and hasClickAction() and enLaTarjetaDe(podar)).performClick()
        compose.onNodeWithText("Guardar").performClick()
        compose.waitUntilExactlyOneExists(hasText("Dinos por qué no se pudo: eso es lo que ajusta la próxima indicación."), 10_000)
        compose.onNodeWithText("Motivo").performTextInput("Llovió toda la semana")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitUntilDoesNotExist(hasText("¿Por qué no se pudo?"), 10_000)
        // Su aviso de guardado tapa la parte de abajo mientras se ve.
        compose.waitUntilDoesNotExist(hasText("guardado en el teléfono", substring = true), 20_000)

        // El asesor cancela la otra, también con motivo.
        val goteros = "Revisar goteros de la línea 3"
        compose.onNode(hasText("Cancelada por el asesor") and hasClickAction() and enLaTarjetaDe(goteros)).performClick()
        compose.onNodeWithText("Motivo").performTextInput("Se cambió la línea de riego")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitUntilDoesNotExist(hasText("¿Por qué se cancela?"), 10_000)

        // Cancelada ya no se mueve; de «No se pudo» no se pasa a «Hecha».
        val lista = compose.onNode(hasScrollToNodeAction())
        lista.performScrollToNode(hasText("Motivo: Se cambió la línea de riego"))
        compose.onNode(hasText("Sin subir") and enLaTarjetaDe(goteros)).assertExists()
        assertEquals(0, compose.onAllNodes(hasClickAction() and enLaTarjetaDe(goteros)).fetchSemanticsNodes().size)
        lista.performScrollToNode(hasText("Motivo: Llovió toda la semana"))
        compose.onNode(hasText("Pendiente") and hasClickAction() and enLaTarjetaDe(podar)).assertExists()
        compose.onNode(hasText("Hecha") and hasClickAction() and enLaTarjetaDe(podar)).assertDoesNotExist()

        // Van como tarea.estado y el servidor las aplica en la sincronización.
        sincronizar()
        compose.waitUntilDoesNotExist(hasText("Sin subir") and enLaTarjetaDe(podar), 20_000)
        compose.onNodeWithText("Motivo: Llovió toda la semana").assertExists()
    }

    @Test
    fun registraUnaAplicacionValidada() {
        entrar()
        abrirHuerta()
        compose.onNode(hasText("Registrar aplicación", substring = true) and hasClickAction()).performClick()
        compose.waitUntilExactlyOneExists(hasText("Guardar en el teléfono"), 10_000)

        // Vacía: cada campo que falta dice su mensaje. En este formulario largo se toca por la acción de
        // cada control: un toque mientras la lista aún se desplaza solo detendría el desplazamiento.
        compose.onNodeWithText("Guardar en el teléfono").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntilAtLeastOneExists(hasText("Elige al menos un mercado destino."), 10_000)
        // El primero también sale como aviso abajo; se espera a que se vaya.
        compose.waitUntilExactlyOneExists(hasText("Agrega al menos un producto."), 20_000)

        // Del catálogo: el PHI de la etiqueta da la fecha segura de cosecha.
        compose.onNodeWithText("Del catálogo", substring = true).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Agrimec 1.8 CE").performClick()
        val segura = fechaLegible(vm().hoy().plus(DatePeriod(days = 14)))
        compose.onNodeWithText("Cosecha segura desde: $segura").assertExists()
        compose.onNodeWithText("Indica la dosis aplicada.").assertExists()
        compose.onNodeWithText("Dosis").performTextInput("1,5")
        compose.onNodeWithText((interpretarNumero("1,5") as LecturaNumero.Invalido).motivo).assertExists()
        compose.onNodeWithText("Dosis").performTextClearance()
        compose.onNodeWithText("Dosis").performTextInput("0.5")

        // El mercado destino trae el LMR de referencia del ingrediente.
        compose.onNodeWithText("Estados Unidos").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntilAtLeastOneExists(hasText("LMR de referencia: 0.01 mg/kg (EPA 40 CFR 180.449)", substring = true), 10_000)
        compose.onNodeWithText("Guardar en el teléfono").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

        // Encolada: fecha segura provisional hasta que la fija el servidor.
        compose.waitUntilExactlyOneExists(hasText("Ver aplicaciones"), 10_000)
        compose.waitUntilDoesNotExist(hasText("Aplicación guardada en el teléfono", substring = true), 20_000)
        compose.onNodeWithText("Ver aplicaciones").performClick()
        compose.waitUntilExactlyOneExists(hasText("Agrimec 1.8 CE"), 10_000)
        compose.onNodeWithText("Cosecha segura: $segura (provisional: la fija la base al subir)").assertExists()
        sincronizar()
        compose.waitUntilExactlyOneExists(hasText("Cosecha segura: $segura"), 20_000)
    }

    private fun vm() = ViewModelProvider(compose.activity)[CampoViewModel::class.java]
}
