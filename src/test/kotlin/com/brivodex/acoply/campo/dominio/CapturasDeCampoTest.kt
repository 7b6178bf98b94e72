/*
 * Drives three capture use cases against a real encrypted database: RegistrarAplicacion,
 * RegistrarLabor and CambiarEstadoTarea. For each, it checks exactly what lands in user u1's
 * outbox: kind, client uuid, summary, orchard and serialized payload. A fixed clock feeds both the
 * date validation and the UUID generator. A session manager started with user u1 supplies the user
 * the rows are filed under. Invalid input must return an Invalida result and queue nothing, while
 * valid input queues rows in the order checked through secuencia.
 */
package com.brivodex.acoply.campo.dominio

import android.app.Application
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.BaseCifrada
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sesion.AlmacenSesionAndroid
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.sesion.Llavero
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import com.brivodex.acoply.campo.sesion.ResultadoRefresco
import com.brivodex.acoply.campo.sesion.ServicioTokens
import com.brivodex.acoply.campo.sesion.Sesion
import com.brivodex.acoply.campo.sync.Capturas
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.Reloj
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Aplicaciones, labores y estados de tarea se validan y quedan en el outbox listos para subir. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CapturasDeCampoTest {
    /**
     * Declared before the other properties so it runs first. Kotlin runs init blocks and property
     * initializers top to bottom, so this happens before Llavero and BaseCifrada.abrir below are
     * built.
     */
    init {
        AlmacenDeLlavesAndroid.instalar()
    }
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = PreferenciasCifradas(ctx, "campo_cifrado", Llavero())
    private val driver = BaseCifrada.abrir(ctx, prefs)
    private val base = BaseCampo(driver)
    // 2025-06-11 01:00 UTC sigue siendo el 10 de junio en México.
    private val reloj = object : Reloj {
        override fun ahora() = Instant.parse("2025-06-11T01:00:00Z")
    }
    /**
     * The token service throws on any refresh, so these tests must never trigger one. The session
     * gets Long.MAX_VALUE in its third field and user u1, which the outbox query filters on.
     */
    private val gestor = GestorSesion(
        AlmacenSesionAndroid(prefs),
        object : ServicioTokens {
            override suspend fun refrescar(refreshToken: String): ResultadoRefresco = error("sin red")
            override suspend fun cerrar(accessToken: String) {}
        },
        reloj,
    ).also { it.iniciar(Sesion("a", "r", Long.MAX_VALUE, usuarioId = "u1")) }
    /**
     * The UUID generator takes its milliseconds from the same fixed clock as everything else.
     */
    private val capturas = Capturas(base, GeneradorUuidV7({ reloj.ahora().toEpochMilliseconds() }), reloj, gestor)
    private val huerta = Huerta("h1", "o1", "El Mirador", null, null, null, null, null, null)

    @After
    fun cerrar() = driver.close()

    /**
     * Returns only u1's pending rows, sorted by secuencia so that indexes 0 and 1 follow the order
     * in which rows were queued.
     */
    private fun outbox() = base.outboxQueries.pendientesDeUsuario("u1").executeAsList().sortedBy { it.secuencia }
    /**
     * Parses the payload of the i-th pending row into a JsonObject for key-level checks.
     */
    private fun payload(i: Int) = jsonCampo.parseToJsonElement(outbox()[i].payload).jsonObject

    @Test
    fun registrarAplicacionEncolaUnaPorProducto() {
        val registrar = RegistrarAplicacion(base, capturas, reloj)
        // The inputs are raw form strings: a thousands comma in the dose, a trailing space in the
        // ingredient, and the PHI as text. The payload below shows them as 1000.5, "abamectina"
        // and 14.
        val renglon = RenglonProducto("i1", "Abamectina 1.8", listOf("abamectina "), dosis = "1,000.5", phiDias = "14")
        val a = NuevaAplicacion(huerta, LocalDate(2025, 6, 10), listOf(renglon, renglon.copy(insumoId = null, nombre = "Azufre", ingredientes = listOf("azufre"))),
            mercados = listOf("USA"), tempC = "-2", epp = setOf("Botas", "Guantes"))

        // Mañana todavía no llega en México: no se encola nada.
        val invalida = registrar.registrar(a.copy(fecha = LocalDate(2025, 6, 11))) as ResultadoAplicacion.Invalida
        assertEquals(setOf("fecha"), invalida.errores.keys)
        assertTrue(outbox().isEmpty())

        // Two products give two outbox rows, one per product in product order, and the returned
        // uuids match those rows.
        val encolada = registrar.registrar(a) as ResultadoAplicacion.Encolada
        assertEquals(encolada.clientUuids, outbox().map { it.client_uuid })
        assertEquals(listOf("aplicacion.registrar", "aplicacion.registrar"), outbox().map { it.kind })
        assertEquals("Aplicación · Azufre · El Mirador · 2025-06-10", outbox()[1].resumen)
        assertEquals("h1", outbox()[0].huerta_id)
        // The epp array is not in the order the set was given, and unidad_dosis L/ha was never
        // passed, so both come from the code under test. The tempC text "-2" becomes -2.0.
        assertEquals(
            """{"orchard_id":"h1","product_id":"i1","fecha_aplicacion":"2025-06-10","ingredientes_activos":["abamectina"],""" +
                """"dosis":1000.5,"unidad_dosis":"L/ha","epp":["Guantes","Botas"],"clima":{"tempC":-2.0},"phi_dias":14,"mercados":["USA"]}""",
            outbox()[0].payload,
        )
        // The product without insumoId has no product_id key at all. A JsonNull value would not
        // compare equal to null here.
        assertEquals(null, payload(1)["product_id"])
    }

    @Test
    fun registrarLaborPideUnTipoDelCatalogo() {
        val registrar = RegistrarLabor(capturas)
        // tipo has surrounding spaces and responsable is blank. The payload below shows tipo
        // trimmed and no responsable field.
        val labor = NuevaLabor(huerta, " Poda ", "Lote norte", LocalDate(2025, 6, 9), responsable = " ")
        // A blank tipo is rejected with its own message, even with an empty catalog.
        assertEquals(ResultadoLabor.Invalida("Elige el tipo de labor."), registrar.registrar(labor.copy(tipo = " "), emptyList()))
        assertEquals(
            ResultadoLabor.Invalida("«Poda» no es un tipo de labor de esta versión. Sincroniza y vuelve a elegir."),
            registrar.registrar(labor, listOf("Riego")),
        )
        // With an empty catalog and an unknown estado, it is the estado message that comes back.
        assertEquals(ResultadoLabor.Invalida("Estado de labor desconocido."), registrar.registrar(labor.copy(estado = "Hecho"), emptyList()))

        // Once Poda is in the catalog the labor is accepted. It queues exactly one row, and with
        // estado left at its default the payload shows Completado.
        val uuid = (registrar.registrar(labor, listOf("Poda", "Riego")) as ResultadoLabor.Encolada).clientUuid
        assertEquals(uuid, outbox().single().client_uuid)
        assertEquals("Poda · El Mirador · 2025-06-09", outbox().single().resumen)
        assertEquals(
            """{"orchard_id":"h1","type":"Poda","detail":"Lote norte","date":"2025-06-09","status":"Completado"}""",
            outbox().single().payload,
        )
    }

    @Test
    fun cambiarEstadoDeTareaRespetaLasReglas() {
        val cambiar = CambiarEstadoTarea(capturas)
        // The task's own estado is HECHA, yet the payloads below record the from-state passed to
        // cambiar as estado_anterior.
        val tarea = Tarea("t1", "o1", "h1", null, "Podar", null, null, null, null, EstadoTarea.HECHA, null, null, 1, null, null)
        val hoy = LocalDate(2025, 6, 10)

        // From and to are the same state, so the result is SinCambio.
        assertEquals(ResultadoTarea.SinCambio, cambiar.cambiar(tarea, EstadoTarea.HECHA, EstadoTarea.HECHA, null, true, null))
        // HECHA to PENDIENTE is refused even when the flag for the adviser is true.
        assertTrue(cambiar.cambiar(tarea, EstadoTarea.HECHA, EstadoTarea.PENDIENTE, null, true, null) is ResultadoTarea.Invalida)
        assertEquals(
            ResultadoTarea.Invalida("Sólo el asesor de la huerta cancela una tarea."),
            cambiar.cambiar(tarea, EstadoTarea.PENDIENTE, EstadoTarea.CANCELADA, "ya no aplica", false, null),
        )
        assertEquals(
            ResultadoTarea.Invalida("Dinos por qué no se pudo: eso es lo que ajusta la próxima indicación."),
            cambiar.cambiar(tarea, EstadoTarea.PENDIENTE, EstadoTarea.NO_PUDE, "  ", false, null),
        )
        assertTrue(outbox().isEmpty())

        // Sólo el asesor fija la fecha en que se hizo.
        cambiar.cambiar(tarea, EstadoTarea.EN_PROCESO, EstadoTarea.HECHA, null, false, "El Mirador", hoy)
        // Adviser call: motivo is trimmed to "listo" and fecha_realizada is included. The earlier
        // non-adviser call passed a date too, but its payload has none.
        cambiar.cambiar(tarea, EstadoTarea.EN_PROCESO, EstadoTarea.HECHA, " listo ", true, null, hoy)
        assertEquals("Tarea «Podar» → Hecha · El Mirador", outbox()[0].resumen)
        // The keys appear as task_id and estado, then the optional motivo and fecha_realizada,
        // with estado_anterior last.
        assertEquals("""{"task_id":"t1","estado":"hecha","estado_anterior":"en_proceso"}""", outbox()[0].payload)
        assertEquals(
            """{"task_id":"t1","estado":"hecha","motivo":"listo","fecha_realizada":"2025-06-10","estado_anterior":"en_proceso"}""",
            outbox()[1].payload,
        )
        assertEquals(listOf("tarea.estado", "tarea.estado"), outbox().map { it.kind })
    }
}
