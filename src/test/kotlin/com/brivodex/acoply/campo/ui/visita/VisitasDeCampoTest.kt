/*
 * Drives the visits of an orchard end to end. The app runs under PruebaDeCampo against the test
 * server, creating, taking, editing, completing and handing back visits. Each test checks the
 * command queued in the local outbox and, after a sync, the server's copy of the visit. Helpers
 * tap by semantics action, read the queued payloads of the signed-in user, and run one sync round
 * while waiting for the remote visit to meet a predicate. Web-side changes are posted straight to
 * the server's sync_push RPC with the phone's own token.
 */
package com.brivodex.acoply.campo.ui.visita

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.PruebaDeCampo
import com.brivodex.acoply.campo.datos.Outbox
import com.brivodex.acoply.campo.dominio.visita.HallazgoBorrador
import com.brivodex.acoply.campo.dominio.visita.TipoVisita
import com.brivodex.acoply.campo.dominio.visita.VisitaRemota
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sesion.EstadoSesion
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Las visitas de una huerta por la app, contra el servidor de prueba: de crearla o tomarla a cerrarla. */
class VisitasDeCampoTest : PruebaDeCampo() {

    private fun vm() = ViewModelProvider(app.activity)[CampoViewModel::class.java]

    /** Toca lo que dice [texto] por su acción (aunque un aviso lo tape), llevándolo antes a la vista. */
    private fun tocar(texto: String, donde: SemanticsMatcher = hasClickAction()) {
        // The match is by substring, so a label inside a longer text can be tapped too; the first
        // match wins.
        val tocable = hasText(texto, substring = true) and donde
        esperar { app.onAllNodes(tocable).fetchSemanticsNodes().isNotEmpty() }
        val nodo = app.onAllNodes(tocable).onFirst()
        // Scrolling fails when the node has no scrollable parent; the failure is ignored and the
        // click still goes through.
        runCatching { nodo.performScrollTo() }
        nodo.performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Picks the confirm button inside a dialog when the same label also shows behind it.
     */
    private fun tocarEnDialogo(texto: String) = tocar(texto, hasClickAction() and hasAnyAncestor(isDialog()))

    private fun escribir(etiqueta: String, texto: String) {
        val editable = hasText(etiqueta) and hasSetTextAction()
        esperar { app.onAllNodes(editable).fetchSemanticsNodes().isNotEmpty() }
        val campo = app.onAllNodes(editable).onFirst()
        // Clears first, so the field ends with exactly the given text even when it was prefilled.
        campo.performScrollTo().performTextClearance()
        campo.performTextInput(texto)
    }

    /**
     * Only the signed-in user's pending commands; the !! fails if the session has no user.
     */
    private fun cola(): List<Outbox> = c.base.outboxQueries.pendientesDeUsuario(c.sesion.estado.value.usuarioId!!).executeAsList()

    private fun payload(o: Outbox): JsonObject = jsonCampo.parseToJsonElement(o.payload).jsonObject

    private fun enCola(kind: String): JsonObject {
        esperar { cola().any { it.kind == kind } }
        // When several commands of one kind are queued, the newest is read.
        return payload(cola().last { it.kind == kind })
    }

    /**
     * «Sincronizar ahora» y espera a que esa vuelta termine y la visita baje del servidor como [cumple]
     * dice. Antes termina la vuelta de la entrada: una vuelta anterior que bajara después no pisa lo que
     * la prueba hace luego desde la web.
     */
    private fun sincronizar(visitaId: String, cumple: (VisitaRemota) -> Boolean): VisitaRemota {
        // Waits until no round is running and at least one has finished.
        esperar { c.motor.estado.value.let { !it.enCurso && it.ultimo != null } }
        // Compared by identity below, so a new round is noticed even if its result equals the old
        // one.
        val anterior = c.motor.estado.value.ultimo
        app.runOnUiThread { vm().sincronizar() }
        var v: VisitaRemota? = null
        esperar {
            // Ends only when a different result object is in place and the remote visit exists and
            // passes cumple; v keeps the accepted value.
            c.motor.estado.value.let { !it.enCurso && it.ultimo !== anterior } &&
                runBlocking { c.repoVisitas.remota(visitaId).first() }?.takeIf(cumple).also { v = it } != null
        }
        return v!!
    }

    /** Entra y abre la ficha de El Mirador con su bloque de visitas a la vista. */
    private fun abrirElMirador(aLaVista: String) {
        entrar()
        tocar("El Mirador")
        esperar { hay("Registrar labor") }
        // El bloque de visitas llega después de la ficha: se espera a que la lista lo tenga.
        esperar {
            // performScrollToNode throws until the node exists, and runCatching turns that into a
            // retry.
            runCatching { app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(aLaVista, substring = true)) }.isSuccess
        }
    }

    /** Entra y abre la captura de una visita nueva de El Mirador, creada con [objetivo]. */
    private fun visitaEnCaptura(objetivo: String, hallazgos: List<HallazgoBorrador> = emptyList()): String {
        entrar()
        esperar { hay("El Mirador") }
        val huerta = runBlocking { c.repositorio.huerta(EL_MIRADOR).first { it != null } }!!
        val id = c.visitas.crear(huerta, TipoVisita.DIAGNOSTICO, objetivo)
        if (hallazgos.isNotEmpty()) c.visitas.guardar(id, c.visitas.visita(id)!!.borrador.copy(hallazgos = hallazgos))
        app.runOnUiThread { vm().ir(PantallaDeVisita.Captura(id)) }
        esperar { hay("Siguiente") }
        return id
    }

    @Test
    fun creaUnaVisitaQueLaWebVeEnCapturaEnEsteTelefono() {
        abrirElMirador("Nueva visita")
        tocar("Nueva visita")
        tocar("Reporte de seguimiento")
        escribir("¿Qué se va a revisar? (opcional)", "Revisar trips")
        tocar("Empezar visita")
        esperar { hay("Siguiente") }
        // single also asserts that the creation is the only queued command.
        val crear = cola().single()
        assertEquals("visita.crear", crear.kind)
        // The chosen type is sent as its code, reporte_seguimiento.
        assertEquals("reporte_seguimiento", payload(crear)["visit_type"]!!.jsonPrimitive.content)

        // The command's client uuid is the visit id on the server; the round ends once the server
        // shows the visit taken.
        val remota = sincronizar(crear.client_uuid) { it.toma != null }
        assertEquals("draft", remota.estado)
        assertEquals("Revisar trips", remota.objetivo)
    }

    @Test
    fun tomaLaVisitaEmpezadaEnLaWebConSuBorrador() {
        abrirElMirador("Revisar manchas en hojas del lote norte")
        tocar("Revisar manchas en hojas del lote norte")
        // La captura abre con lo que la web ya traía: su objetivo y su hallazgo.
        esperar { hay("Siguiente") }
        assertTrue(hay("Revisar manchas en hojas del lote norte"))
        tocar("Hallazgos")
        esperar { hay("Manchas café en hojas jóvenes") }
        // Opening the web visit queues visita.tomar for its id.
        assertEquals(VISITA_WEB, enCola("visita.tomar")["visit_id"]!!.jsonPrimitive.content)

        // After the sync, the take belongs to the signed-in user.
        assertEquals(c.sesion.estado.value.usuarioId, sincronizar(VISITA_WEB) { it.toma != null }.toma!!.porId)
    }

    @Test
    fun loCapturadoSaleComoAvanceAlDejarLaVisita() {
        val id = visitaEnCaptura("Revisar el lote norte")
        escribir("Objetivo", "Revisar el riego del lote norte")
        tocar("Floración")
        tocar("Tareas")
        tocar("Agregar tarea")
        escribir("Tarea 1", "Limpiar goteros de la línea 3")
        // Leaving the capture with back is what queues the draft as visita.borrador.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

        val avance = enCola("visita.borrador")
        assertEquals(id, avance["visit_id"]!!.jsonPrimitive.content)
        val borrador = avance["borrador"]!!.jsonObject
        assertEquals("Revisar el riego del lote norte", borrador["objetivo"]!!.jsonPrimitive.content)
        // The phenology stage is stored by its code, floracion.
        assertEquals("floracion", borrador["etapaFenologica"]!!.jsonPrimitive.content)
        assertEquals("Limpiar goteros de la línea 3", borrador["tareas"]!!.jsonArray.single().jsonObject["titulo"]!!.jsonPrimitive.content)
    }

    @Test
    fun unHallazgoConSuSeveridadYSuUbicacion() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.activity.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A 5 m GPS fix stamped with the current wall and elapsed times.
        shadowOf(lm).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 19.4127; longitude = -102.0564; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        val id = visitaEnCaptura("Revisar plagas")
        tocar("Hallazgos")
        tocar("Agregar hallazgo")
        tocar("Alta")
        escribir("¿Qué se ve?", "Trips en brotes nuevos")
        tocar("Anotar la ubicación")
        // Coordinates are shown with five decimals and accuracy in metres: 19.4127 becomes
        // 19.41270 ±5 m.
        esperar { hay("19.41270, -102.05640 ±5 m") }

        val h = c.visitas.visita(id)!!.borrador.hallazgos.single()
        assertEquals("alta", h.severidad)
        assertEquals("Trips en brotes nuevos", h.descripcion)
        // Compared within 1e-9, since it is a double.
        assertEquals(19.4127, h.ubicacion!!.lat, 1e-9)
    }

    @Test
    fun tareasParaElProductorConSuMezclaDeTanque() {
        val id = visitaEnCaptura("Control de trips y roña")
        tocar("Tareas")
        tocar("Armar mezcla de tanque")
        tocar("Agrimec 1.8 CE")
        tocar("Cupravit Hidro")
        // El polvo mojable entra antes que el concentrado emulsionable, con la prueba de jarra.
        esperar { hay("1. Cupravit Hidro · 2 kg/ha") && hay("2. Agrimec 1.8 CE · 0.5 L/ha") && hay("Prueba de jarra") }
        assertTrue(hay("Intervalo a cosecha: 14 días"))
        tocar("Agregar como tarea")
        esperar { hay("Mezcla de tanque: Cupravit Hidro + Agrimec 1.8 CE") }

        val tarea = c.visitas.visita(id)!!.borrador.tareas.single()
        // The detail keeps the mix order, one product per line.
        assertEquals("1. Cupravit Hidro · 2 kg/ha\n2. Agrimec 1.8 CE · 0.5 L/ha", tarea.detalle)
    }

    @Test
    fun seCompletaConSusHallazgosYQuedaEnElHistorialDeSoloLectura() {
        val hallazgo = HallazgoBorrador(UUID.randomUUID().toString(), "Plaga", "alta", "Trips en brotes nuevos")
        val id = visitaEnCaptura("Revisar trips", listOf(hallazgo))
        tocar("Cierre")
        escribir("Indicaciones", "Aplicar en la mañana")
        tocar("Completar")
        tocarEnDialogo("Completar")
        esperar { hay("Completada en este teléfono") }
        // The closing indications travel as the draft's resumen.
        assertEquals("Aplicar en la mañana", enCola("visita.completar")["borrador"]!!.jsonObject["resumen"]!!.jsonPrimitive.content)

        // Waits until the server reports the visit completed.
        sincronizar(id) { it.estado == "completed" }
        tocar("Volver a la lista")
        app.runOnUiThread { vm().ir(PantallaDeVisita.Historial(id)) }
        esperar { hay("Hallazgos (1)") }
        assertTrue(hay("Completada") && hay("Trips en brotes nuevos") && hay("Aplicar en la mañana"))
        // Sólo lectura: nada que escribir ni que cerrar.
        assertTrue(app.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun seDevuelveALaWebSinCompletarla() {
        val id = visitaEnCaptura("Revisar el riego")
        tocar("Cierre")
        tocar("Devolver a la web")
        tocarEnDialogo("Devolver a la web")
        esperar { hay("Devuelta a la web") }
        // Handing back queues visita.soltar for the visit.
        assertEquals(id, enCola("visita.soltar")["visit_id"]!!.jsonPrimitive.content)

        // On the server the take is cleared while the visit stays a draft.
        val remota = sincronizar(id) { it.toma == null }
        assertEquals("draft", remota.estado)
    }

    /** Un comando de la web (otro dispositivo, la misma cuenta) directo al servidor. */
    private fun desdeLaWeb(kind: String, payload: JsonObject) {
        // The cast fails unless the session is active; using the phone's token puts the web
        // command on the same account.
        val token = (c.sesion.estado.value as EstadoSesion.Activa).sesion.accessToken
        val cuerpo = buildJsonObject {
            // A device id other than the phone's, so the server sees a second device.
            putJsonObject("p_device") { put("device_id", "navegador-web") }
            putJsonArray("p_commands") {
                addJsonObject {
                    put("client_uuid", UUID.randomUUID().toString()); put("kind", kind); put("org_id", ORG)
                    put("schema_version", 1); put("payload", payload)
                }
            }
        }
        // The same RPC the app's sync pushes to, called directly with apikey and bearer headers.
        val http = URL("${servidor.urlBase}/rest/v1/rpc/sync_push").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.setRequestProperty("apikey", "local")
        http.setRequestProperty("Authorization", "Bearer $token")
        http.outputStream.use { it.write(cuerpo.toString().encodeToByteArray()) }
        val r = jsonCampo.parseToJsonElement(http.inputStream.readBytes().decodeToString()).jsonObject
        // Exactly one result, and it must be applied; anything else fails the test.
        assertEquals("applied", r["results"]!!.jsonArray.single().jsonObject["status"]!!.jsonPrimitive.content)
    }

    /**
     * Minimal web draft: an objective, an empty summary, and no findings or tasks.
     */
    private fun borradorWeb(objetivo: String) = buildJsonObject {
        put("objetivo", objetivo); put("resumen", "")
        putJsonArray("hallazgos") {}; putJsonArray("tareas") {}
    }

    @Test
    fun siLaWebCambioElBorradorMientrasTantoSeCombinaYSeAvisa() {
        entrar()
        val id = UUID.randomUUID().toString()
        // The web creates the visit and releases it, and a sync brings it to the phone untaken.
        desdeLaWeb("visita.crear", buildJsonObject {
            put("visit_id", id); put("orchard_id", EL_MIRADOR); put("visit_type", "dx_agronomico")
            put("objetivo", "Revisar riego"); put("borrador", borradorWeb("Revisar riego"))
        })
        desdeLaWeb("visita.soltar", buildJsonObject { put("visit_id", id) })
        sincronizar(id) { it.toma == null }
        // El teléfono la toma con lo que bajó; antes de que su toma llegue, la web cambia el objetivo.
        desdeLaWeb("visita.tomar", buildJsonObject { put("visit_id", id) })
        desdeLaWeb("visita.borrador", buildJsonObject { put("visit_id", id); put("borrador", borradorWeb("Revisar riego y goteros")) })
        desdeLaWeb("visita.soltar", buildJsonObject { put("visit_id", id) })
        tocar("El Mirador")
        esperar { hay("Registrar labor") }
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Revisar riego", substring = true))
        tocar("Revisar riego")
        esperar { hay("Siguiente") }
        // The local edit clashes with the objective the web just set.
        escribir("Objetivo", "Revisar riego del lote alto")

        sincronizar(id) { it.toma != null }
        // The notice of the merge appears once the take reaches the server.
        esperar { hay("La web cambió esta visita mientras tanto; se combinaron.") }
        assertTrue(hay("Objetivo: la web puso «Revisar riego y goteros», quedó «Revisar riego del lote alto»"))
        // The phone's objective wins, and the notice names both values.
        assertEquals("Revisar riego del lote alto", c.visitas.visita(id)!!.borrador.objetivo)
    }

    private companion object {
        /**
         * Org id sent with every web command.
         */
        const val ORG = "0190a1b2-0000-7000-8000-0000000000a1"
        const val EL_MIRADOR = "0190a1b2-0000-7000-8000-0000000000b1"
        /**
         * Id of the visit the test server already holds as started on the web.
         */
        const val VISITA_WEB = "0190a1b2-0000-7000-8000-000000000601"
    }
}
