/*
 * Exercises CapturaDeVisitas and ConciliadorVisitas under Robolectric against a real BaseCampo
 * opened on encrypted preferences. Each visit action writes local state and enqueues an outbox
 * command, which the tests read back through comandosDeVisita to check kind, client_uuid and JSON
 * payload. A shared millisecond counter drives both the clock and the UUIDv7 generator, so ids and
 * timestamps are predictable. The session always returns a token that never expires, and any
 * refresh attempt raises an error. Reconciliation is simulated by marking a "take" command as
 * uploaded, with a server response containing the server's draft.
 */
package com.brivodex.acoply.campo.dominio.visita

import android.app.Application
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.BaseCifrada
import com.brivodex.acoply.campo.datos.CifradorEnMemoria
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.fotos.ArchivosFotosCifrados
import com.brivodex.acoply.campo.fotos.huellaHex
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sesion.AlmacenSesion
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import com.brivodex.acoply.campo.sesion.ServicioTokens
import com.brivodex.acoply.campo.sesion.Sesion
import com.brivodex.acoply.campo.sync.Capturas
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.Reloj
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CapturaDeVisitasTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * An in-memory cipher backs the encrypted preferences. The database driver opened on them must
     * be closed after each test, which `cerrar` does.
     */
    private val prefs = PreferenciasCifradas(ctx, "campo_cifrado", CifradorEnMemoria())
    private val driver = BaseCifrada.abrir(ctx, prefs)
    private val base = BaseCampo(driver)
    /**
     * The starting epoch in milliseconds. Each clock read advances it by one, so successive
     * timestamps never repeat.
     */
    private var ms = 1_750_000_000_000L
    private val reloj = object : Reloj {
        override fun ahora() = Instant.fromEpochMilliseconds(ms++)
    }
    /**
     * The UUID generator reads the same counter without advancing it, so ids follow the test
     * clock.
     */
    private val uuid = GeneradorUuidV7({ ms })
    private val sesion = GestorSesion(
        object : AlmacenSesion {
            // The expiry is Long.MAX_VALUE, so the token never needs a refresh. If a refresh were
            // attempted, `refrescar` would throw.
            override fun leer() = Sesion("acceso", "refresco", Long.MAX_VALUE, "u1")
            override fun guardar(sesion: Sesion) = Unit
            override fun borrar() = Unit
        },
        object : ServicioTokens {
            override suspend fun refrescar(refreshToken: String) = error("sin red en la prueba")
            override suspend fun cerrar(accessToken: String) = Unit
        },
        reloj,
    )
    /**
     * Capturas receives the same database, UUID generator, clock and session, so the commands it
     * enqueues land in the same outbox the test inspects.
     */
    private val visitas = CapturaDeVisitas(base, Capturas(base, uuid, reloj, sesion), uuid, reloj, sesion, ArchivosFotosCifrados(ctx, prefs))
    /**
     * Crop "Aguacate" and area 12.5 are what a new visit copies into its draft as snapshots.
     */
    private val huerta = Huerta("h1", "o1", "El Mirador", "HV-01", "Aguacate", "Hass", null, 12.5, null)

    @After
    fun cerrar() = driver.close()

    private fun json(texto: String) = jsonCampo.parseToJsonElement(texto).jsonObject
    private fun JsonObject.borrador() = get("borrador")!!.jsonObject
    /**
     * Lists every outbox command recorded for one visit, in the order the query returns them.
     */
    private fun comandos(visita: String) = base.visitaQueries.comandosDeVisita(visita).executeAsList()

    /**
     * Builds a remote draft visit with a fresh id, the given draft JSON and one evidence path. The
     * `!!` assumes `desde` accepts this shape.
     */
    private fun remota(borrador: String) = VisitaRemota.desde(json(
        """{"id":"${uuid.nuevo()}","org_id":"o1","orchard_id":"h1","visit_type":"dx_agronomico","status":"draft",
           "borrador":$borrador,"evidence_paths":["visitas/x/a.webp"]}""",
    ))!!

    @Test
    fun crearYTomarDejanLaVisitaEnCapturaConSuComando() {
        val id = visitas.crear(huerta, TipoVisita.SEGUIMIENTO, "Ver la poda")
        val crear = comandos(id).single()
        // Creating a visit enqueues exactly one visita.crear command, whose client_uuid is the
        // visit id itself.
        assertEquals(listOf("visita.crear", id), listOf(crear.kind, crear.client_uuid))
        // TipoVisita.SEGUIMIENTO travels as "reporte_seguimiento".
        assertEquals(listOf("h1", "reporte_seguimiento"), json(crear.payload).let { listOf(it.texto("orchard_id"), it.texto("visit_type")) })
        val creada = visitas.visita(id)!!
        assertEquals(EstadoLocal.CAPTURANDO, creada.estado)
        // The area snapshot is kept as the string "12.5".
        assertEquals(listOf("Ver la poda", "Aguacate", "12.5"), creada.borrador.let { listOf(it.objetivo, it.cropSnapshot, it.areaSnapshotHa) })
        // The visit records the sequence number of its creating command as its take sequence.
        assertEquals(crear.secuencia, creada.secuenciaToma)

        // La de la web: la copia local sale del borrador del servidor, que queda de semilla.
        val web = remota("""{"objetivo":"Ver trips","hallazgos":[{"descripcion":"Hoja mordida"}]}""")
        visitas.tomar(web, huerta, perdida = false)
        val fila = base.visitaQueries.una(web.id).executeAsOne()
        val toma = comandos(web.id).single()
        // The visita.tomar command's client_uuid is stored on the row as comando_toma_uuid, which
        // is how reconciliation later finds the acknowledged take.
        assertEquals(listOf("visita.tomar", fila.comando_toma_uuid), listOf(toma.kind, toma.client_uuid))
        // The server's draft is saved verbatim as the seed for a later three-way merge.
        assertEquals(web.borrador.toString(), fila.borrador_semilla)
        val tomada = visitas.visita(web.id)!!
        assertEquals(listOf("visitas/x/a.webp"), tomada.evidencias)
        // El hallazgo sin id lleva el mismo que le da la fusión a la semilla.
        assertEquals(FusionDeBorradores.idsPorPosicion(web.id)(), tomada.borrador.hallazgos.single().clientUuid)

        // Retomada estando perdida: lo capturado aquí se queda, con la toma nueva.
        visitas.guardar(web.id, tomada.borrador.copy(resumen = "Aplicar azufre"))
        // Taking the visit again while it is lost issues a new take command but keeps the locally
        // edited summary.
        visitas.tomar(web, huerta, perdida = true)
        val retomada = visitas.visita(web.id)!!
        assertNotEquals(tomada.comandoToma, retomada.comandoToma)
        assertEquals("Aplicar azufre", retomada.borrador.resumen)
        // After one save and the retake, the asserted version is 1.
        assertEquals(1L, retomada.version)
    }

    @Test
    fun elAvanceSaleComoBorradorYElCierreLlevaLaVisitaEntera() {
        val id = visitas.crear(huerta, TipoVisita.DIAGNOSTICO, "Ver trips")
        visitas.guardar(id, visitas.visita(id)!!.borrador.copy(hallazgos = listOf(HallazgoBorrador("h1", descripcion = "Hoja"))))
        val bytes = byteArrayOf(1, 2, 3)
        // A 4×3 photo is attached to finding h1, then described with a caption and label.
        val foto = visitas.agregarFoto(id, "h1", bytes, "image/webp", 4, 3, null)
        visitas.describirFoto(foto.fotoId, "Mordida", "Hoja")
        // Three progress saves follow: one after the photo, one after changing the summary, and
        // one with nothing new.
        visitas.guardarAvance(id)
        visitas.guardar(id, visitas.visita(id)!!.borrador.copy(resumen = "Aplicar azufre"))
        visitas.guardarAvance(id)
        visitas.guardarAvance(id)

        // Un avance reemplaza al anterior que no viajó; sin cambios no se encola otro.
        assertEquals(listOf("visita.crear", "visita.borrador"), comandos(id).map { it.kind })
        val payload = json(comandos(id)[1].payload)
        assertEquals("Aplicar azufre", payload.borrador().texto("resumen"))
        // The photo's storage path is copied into its finding's evidence list in the draft.
        assertEquals("[\"${foto.ruta}\"]", payload.borrador()["hallazgos"]!!.jsonArray[0].jsonObject["evidencias"].toString())
        // Each photo travels with its path, the hex SHA-256 of its bytes, its description and its
        // label.
        assertEquals(
            """[{"ruta":"${foto.ruta}","sha256":"${huellaHex(bytes)}","descripcion":"Mordida","etiqueta":"Hoja"}]""",
            payload["fotos"].toString(),
        )

        visitas.completar(id, Ubicacion(19.41, -102.05, 8.0, "2025-06-01T10:00:00Z"))
        val cierre = comandos(id).last()
        assertEquals("visita.completar", cierre.kind)
        // The geo payload carries only lat, lng and accuracy. The fix time goes into the command's
        // gps_fix_at column instead.
        assertEquals("""{"lat":19.41,"lng":-102.05,"accuracy_m":8.0}""", json(cierre.payload)["geo"].toString())
        assertEquals(Instant.parse("2025-06-01T10:00:00Z"), Instant.parse(cierre.gps_fix_at!!))
        val cerrada = visitas.visita(id)!!
        // A completed visit stores the completion command's uuid as comandoCierre.
        assertEquals(listOf(EstadoLocal.COMPLETADA.clave, cierre.client_uuid), listOf(cerrada.estado.clave, cerrada.comandoCierre))
        // Once completed, the visit cannot be dropped or given new photos.
        assertThrows(VisitaNoEditable::class.java) { visitas.soltar(id) }
        assertThrows(VisitaNoEditable::class.java) { visitas.agregarFoto(id, null, bytes, "image/webp", null, null, null) }
        // A text/plain type is expected to fail with IllegalArgumentException even though this
        // visit is already closed.
        assertThrows(IllegalArgumentException::class.java) { visitas.agregarFoto(id, null, bytes, "text/plain", null, null, null) }

        val otra = visitas.crear(huerta, TipoVisita.DIAGNOSTICO, "Otra")
        // Dropping an open visit enqueues visita.soltar and marks it SOLTADA.
        visitas.soltar(otra)
        assertEquals("visita.soltar", comandos(otra).last().kind)
        assertEquals(EstadoLocal.SOLTADA, visitas.visita(otra)!!.estado)
    }

    @Test
    fun conciliarAdoptaOFusionaLoDelServidorSegunLoQueElTelefonoEscribio() {
        val semilla = """{"objetivo":"Ver trips"}"""
        // Takes a fresh remote visit seeded with the same objective.
        fun tomada() = remota(semilla).also { visitas.tomar(it, huerta, perdida = false) }
        // Simulates the server acknowledging the take. It marks the take command as applied, with
        // a response carrying the server's draft, empty evidence and empty photos.
        fun subirToma(visita: String, borrador: String) {
            val toma = base.visitaQueries.una(visita).executeAsOne().comando_toma_uuid
            base.outboxQueries.marcarSubido("t", "applied", """{"borrador":$borrador,"evidencias":[],"fotos":[]}""", toma)
        }
        // Sin escribir nada: se adopta lo del servidor.
        val adoptar = tomada()
        subirToma(adoptar.id, """{"objetivo":"Ver trips","resumen":"Del servidor"}""")
        // Los dos cambiaron el objetivo: gana el teléfono, con aviso, y el avance vuelve a salir.
        val fusionar = tomada()
        visitas.guardar(fusionar.id, visitas.visita(fusionar.id)!!.borrador.copy(objetivo = "Ver ácaro"))
        subirToma(fusionar.id, """{"objetivo":"Ver roya","resumen":"Del servidor"}""")
        // Ya completada con el cierre en la cola: el cierre se lleva lo fusionado.
        val cerrada = tomada()
        visitas.guardar(cerrada.id, visitas.visita(cerrada.id)!!.borrador.copy(objetivo = "Ver ácaro"))
        visitas.completar(cerrada.id, null)
        subirToma(cerrada.id, """{"objetivo":"Ver trips","resumen":"Del servidor"}""")
        // Con la toma sin subir todavía no hay contra qué conciliar.
        val enCola = tomada()

        // Only the three visits with an acknowledged take are reconciled. The fourth has nothing
        // to compare against yet.
        assertEquals(3, ConciliadorVisitas(base, uuid, reloj).conciliar())

        assertEquals("Del servidor", visitas.visita(adoptar.id)!!.borrador.resumen)
        // Adopting the server draft enqueues no new command.
        assertEquals(listOf("visita.tomar"), comandos(adoptar.id).map { it.kind })
        val fusionada = visitas.visita(fusionar.id)!!
        // The phone's objective wins, and the server's untouched summary is merged in.
        assertEquals(listOf("Ver ácaro", "Del servidor"), listOf(fusionada.borrador.objetivo, fusionada.borrador.resumen))
        assertTrue(FusionDeBorradores.aviso(fusionada.borrador)!!.contains("Objetivo: la web puso «Ver roya», quedó «Ver ácaro»"))
        // Because the merged draft differs from what the server holds, a new visita.borrador
        // command carries it.
        val avance = comandos(fusionar.id).last()
        assertEquals("visita.borrador", avance.kind)
        assertEquals("Del servidor", json(avance.payload).borrador().texto("resumen"))
        // For the completed visit, the merged draft is written into the pending completion
        // command, which stays last in the queue.
        val cierre = comandos(cerrada.id).last()
        assertEquals("visita.completar", cierre.kind)
        assertEquals("Del servidor", json(cierre.payload).borrador().texto("resumen"))
        // Only the unacknowledged visit is still waiting for reconciliation.
        assertEquals(listOf(enCola.id), base.visitaQueries.porConciliar().executeAsList().map { it.visita_id })
    }
}
