/*
 * Integration tests that run the Contenedor's real pieces against ServidorDePrueba under
 * Robolectric. The server URL reaches the Contenedor through a system property set before it is
 * built. Each test logs in with entrar and then calls vuelta.correr, checking the outbox, the
 * working-set table and the por-revisar rows in the local database. The server's hooks change what
 * the next run sees: expired tokens, a removed org, a returned org. The helpers read a stored
 * task, enqueue a Poda labor and count a user's pending outbox rows.
 */
package com.brivodex.acoply.campo.sync

import android.app.Application
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.NuevaLabor
import com.brivodex.acoply.campo.dominio.ResultadoLabor
import com.brivodex.acoply.campo.dominio.ResultadoTarea
import com.brivodex.acoply.campo.dominio.Tarea
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sso.ResultadoSso
import com.brivodex.acoply.servidor.ServidorDePrueba
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** La vuelta de campo (subir, bajar, conciliar, fotos) contra el servidor de prueba, con las piezas del Contenedor. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VueltaDeCampoTest {
    private val servidor = ServidorDePrueba.iniciar()
    /**
     * Init and field initializers run in textual order, so the key store and the server property
     * are in place before Contenedor is built.
     */
    init {
        AlmacenDeLlavesAndroid.instalar()
        System.setProperty(Contenedor.AJUSTE_SERVIDOR, servidor.urlBase)
    }
    private val c = Contenedor(RuntimeEnvironment.getApplication())
    private val base = c.base
    private val vuelta = c.vuelta

    /**
     * Clearing the property means the next instance only sees the URL of the server it starts
     * itself.
     */
    @After
    fun detener() {
        servidor.detener()
        System.clearProperty(Contenedor.AJUSTE_SERVIDOR)
    }

    /** Entra como lo hace el navegador: authorize, redirección de vuelta y canje. Devuelve el usuario. */
    private suspend fun entrar(): String {
        val idp = URL(c.sso.urlDeInicio()).openConnection() as HttpURLConnection
        idp.instanceFollowRedirects = false
        // The IdP's 302 is not followed. Its Location, the redirect URI with code and state, is
        // completed directly and yields the user id.
        return (c.sso.completar(idp.getHeaderField("Location")) as ResultadoSso.Listo).sesion.usuarioId
    }

    /**
     * The stored row holds the task as JSON in fila, and Tarea.desde parses it. A null result
     * fails through !!.
     */
    private fun tarea(id: String) =
        Tarea.desde(jsonCampo.parseToJsonElement(base.conjuntoTrabajoQueries.una("tareas", id).executeAsOne().fila).jsonObject)!!

    /**
     * Registers without photos. The cast fails the test unless the labor was queued.
     */
    private fun labor(huerta: String) = (c.registrarLabor.registrar(
        NuevaLabor(Huerta(huerta, ORG, "El Mirador", null, null, null, null, null, null), "Poda", "", LocalDate(2025, 6, 20)),
        emptyList(),
    ) as ResultadoLabor.Encolada).clientUuid

    private fun pendientes(usuario: String) = base.outboxQueries.contarPendientesDeUsuario(usuario).executeAsOne()

    @Test
    fun unaVueltaSubeLaColaYBajaElConjuntoDeTrabajo() = runBlocking {
        val usuario = entrar()
        // With nothing captured yet, the first run only downloads the working set.
        val primera = vuelta.correr().sync
        assertNull(primera.fallo)
        assertEquals(2, base.conjuntoTrabajoQueries.deEntidad("huertas").executeAsList().size)
        assertEquals(3, base.conjuntoTrabajoQueries.deEntidad("tareas").executeAsList().size)
        assertEquals(ORG, base.conjuntoTrabajoQueries.una("alcance", ORG).executeAsOne().org_id)
        assertEquals(HUERTA, base.conjuntoTrabajoQueries.una("visitas", "0190a1b2-0000-7000-8000-000000000601").executeAsOne().huerta_id)

        // Lo capturado sin red se sube en la vuelta siguiente y vuelve aplicado en el pull.
        c.cambiarEstadoTarea.cambiar(tarea(TAREA), EstadoTarea.PENDIENTE, EstadoTarea.EN_PROCESO, null, false, "El Mirador")
        labor(HUERTA)
        // Two rows are pending: the task state change and the labor.
        assertEquals(2L, pendientes(usuario))
        val segunda = vuelta.correr().sync
        assertNull(segunda.fallo)
        // Both commands are applied, the outbox empties, and the pulled task carries the state
        // sent up.
        assertEquals(2, segunda.aplicados)
        assertEquals(0L, pendientes(usuario))
        assertEquals(EstadoTarea.EN_PROCESO, tarea(TAREA).estado)
        // After correr the engine is idle and its last result is this run's.
        assertFalse(c.motor.estado.value.enCurso)
        assertEquals(segunda, c.motor.estado.value.ultimo)
    }

    @Test
    fun un401RefrescaElTokenUnaSolaVez() = runBlocking {
        val usuario = entrar()
        val antes = c.sesion.tokenVigente()
        labor(HUERTA)
        // El servidor deja de aceptar el token: se refresca y la vuelta sigue.
        servidor.vencerTokens()
        val r = vuelta.correr().sync
        assertNull(r.fallo)
        assertEquals(1, r.aplicados)
        assertNotEquals(antes, c.sesion.tokenVigente())

        // Si también el token nuevo vuelve como 401, no se insiste: la captura queda en la cola.
        servidor.vidaTokenSeg = 0
        servidor.vencerTokens()
        labor(HUERTA)
        val otra = vuelta.correr().sync
        assertEquals(401, (otra.fallo as FalloSync.Servidor).estado)
        assertEquals(0, otra.paginas)
        assertEquals(1L, pendientes(usuario))
    }

    @Test
    fun unComandoRechazadoPasaAPorRevisar() = runBlocking {
        val usuario = entrar()
        vuelta.correr()
        val t = tarea(TAREA)
        val cambio = c.cambiarEstadoTarea
        cambio.cambiar(t, EstadoTarea.PENDIENTE, EstadoTarea.EN_PROCESO, null, false, "El Mirador")
        // Otro cambio capturado sobre el estado viejo: el servidor lo rechaza con estado_cambio.
        val viejo = (cambio.cambiar(t, EstadoTarea.PENDIENTE, EstadoTarea.HECHA, null, false, "El Mirador")
            as ResultadoTarea.Encolada).clientUuid
        val r = vuelta.correr().sync
        assertEquals(1, r.aplicados)
        assertEquals(1, r.rechazados)
        assertEquals(0L, pendientes(usuario))
        val revisar = base.porRevisarQueries.abiertosDeUsuario(usuario).executeAsList().single()
        assertEquals(viejo, revisar.client_uuid)
        assertEquals("estado_cambio", revisar.motivo)
        // La tarea local queda con lo que dijo el servidor.
        assertEquals(EstadoTarea.EN_PROCESO, tarea(TAREA).estado)
    }

    @Test
    fun lasCapturasDeUnaOrgPerdidaPasanAPorRevisarYVuelvenConElla() = runBlocking {
        val usuario = entrar()
        vuelta.correr()
        val uuidLabor = labor(HUERTA)
        // Once the org is withdrawn, the run reports one baja with its rows deleted. The same baja
        // appears as unseen in borradoRemoto, and the queued labor moves to por revisar as
        // org_fuera_de_alcance.
        servidor.retirarOrg(ORG)
        val r = vuelta.correr().sync
        assertNull(r.fallo)
        val baja = r.bajas.single()
        assertEquals(ORG, baja.orgId)
        assertEquals("Huertos del Valle", baja.nombre)
        assertTrue(baja.filasBorradas > 0)
        assertEquals(listOf(baja), c.borradoRemoto.sinVer(usuario, Dispatchers.IO).first())
        assertTrue(base.conjuntoTrabajoQueries.deEntidad("huertas").executeAsList().isEmpty())
        assertEquals(0L, pendientes(usuario))
        assertEquals("org_fuera_de_alcance", base.porRevisarQueries.uno(uuidLabor).executeAsOne().motivo)

        // La org vuelve: lo que quedó por revisar vuelve a la cola, se sube y el conjunto se baja entero.
        servidor.devolverOrg(ORG)
        val vuelta2 = vuelta.correr().sync
        assertNull(vuelta2.fallo)
        assertEquals(1, vuelta2.reencoladas)
        assertEquals(1, vuelta2.aplicados)
        assertNull(base.porRevisarQueries.uno(uuidLabor).executeAsOneOrNull())
        assertEquals(2, base.conjuntoTrabajoQueries.deEntidad("huertas").executeAsList().size)
    }

    /**
     * Ids of the org, orchard and task that the assertions expect to find in the working set after
     * a pull.
     */
    private companion object {
        const val ORG = "0190a1b2-0000-7000-8000-0000000000a1"
        const val HUERTA = "0190a1b2-0000-7000-8000-0000000000b1"
        const val TAREA = "0190a1b2-0000-7000-8000-0000000000c1"
    }
}
