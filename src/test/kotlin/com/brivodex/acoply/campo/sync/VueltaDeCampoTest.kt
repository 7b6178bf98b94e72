package com.brivodex.acoply.campo.sync

import android.app.Application
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.ConfigCampo
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.BaseCifrada
import com.brivodex.acoply.campo.dominio.CambiarEstadoTarea
import com.brivodex.acoply.campo.dominio.ResultadoTarea
import com.brivodex.acoply.campo.dominio.Tarea
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.dominio.visita.ConciliadorVisitas
import com.brivodex.acoply.campo.fotos.ArchivosFotosCifrados
import com.brivodex.acoply.campo.fotos.ServidorTusSupabase
import com.brivodex.acoply.campo.fotos.SubidorFotos
import com.brivodex.acoply.campo.red.clienteHttpAndroid
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sesion.AlmacenPkceAndroid
import com.brivodex.acoply.campo.sesion.AlmacenSesionAndroid
import com.brivodex.acoply.campo.sesion.ClienteGoTrue
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.sesion.Llavero
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import com.brivodex.acoply.campo.sesion.RespaldoDispositivoAndroid
import com.brivodex.acoply.campo.sso.CanjeSsoAcoply
import com.brivodex.acoply.campo.sso.FlujoSso
import com.brivodex.acoply.campo.sso.ResultadoSso
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.RelojDelSistema
import com.brivodex.acoply.servidor.ServidorDePrueba
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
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

/** La vuelta de campo (subir, bajar, conciliar, fotos) contra el servidor de prueba, armada como la arma el Contenedor. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VueltaDeCampoTest {
    private val servidor = ServidorDePrueba.iniciar()
    private val config = ConfigCampo(
        supabaseUrl = servidor.urlBase,
        anonKey = "local",
        idpUrl = servidor.urlBase,
        clientId = "acoply-campo",
        redirectUri = "https://app.cosecha.example/movil/sso",
        versionApp = "0.2.0 (10)",
    )
    private val app = RuntimeEnvironment.getApplication()
    init {
        AlmacenDeLlavesAndroid.instalar()
    }
    private val reloj = RelojDelSistema
    private val prefs = PreferenciasCifradas(app, "campo_cifrado", Llavero())
    private val http = clienteHttpAndroid()
    private val uuid = GeneradorUuidV7({ reloj.ahora().toEpochMilliseconds() })
    private val base = BaseCampo(BaseCifrada.abrir(app, prefs))
    private val identidad = IdentidadDispositivo(base, uuid, config, RespaldoDispositivoAndroid(app))
    private val sesion = GestorSesion(AlmacenSesionAndroid(prefs), ClienteGoTrue(http, config), reloj)
    private val capturas = Capturas(base, uuid, reloj, sesion)
    private val motor = MotorSync(base, ServidorSyncPostgrest(http, config), sesion, reloj, identidad::sobre)
    private val fotos = SubidorFotos(base, ServidorTusSupabase(http, config), ArchivosFotosCifrados(app, prefs), sesion, reloj)
    private val vuelta = VueltaDeCampo(motor, ConciliadorVisitas(base, uuid, reloj), fotos)
    private val sso = FlujoSso(config, AlmacenPkceAndroid(prefs), CanjeSsoAcoply(http, config), sesion, reloj, identidad::id)

    @After
    fun detener() = servidor.detener()

    /** Entra como lo hace el navegador: authorize, redirección de vuelta y canje. Devuelve el usuario. */
    private suspend fun entrar(): String {
        val c = URL(sso.urlDeInicio()).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return (sso.completar(c.getHeaderField("Location")) as ResultadoSso.Listo).sesion.usuarioId
    }

    private fun tarea(id: String) =
        Tarea.desde(jsonCampo.parseToJsonElement(base.conjuntoTrabajoQueries.una("tareas", id).executeAsOne().fila).jsonObject)!!

    private fun labor(huerta: String) = capturas.encolar(
        "labor.registrar", ORG,
        buildJsonObject { put("orchard_id", huerta); put("type", "Poda"); put("date", "2025-06-20"); put("status", "hecha") },
        "Poda · El Mirador · 2025-06-20", huerta,
    )

    private fun pendientes(usuario: String) = base.outboxQueries.contarPendientesDeUsuario(usuario).executeAsOne()

    @Test
    fun unaVueltaSubeLaColaYBajaElConjuntoDeTrabajo() = runBlocking {
        val usuario = entrar()
        val primera = vuelta.correr().sync
        assertNull(primera.fallo)
        assertEquals(2, base.conjuntoTrabajoQueries.deEntidad("huertas").executeAsList().size)
        assertEquals(3, base.conjuntoTrabajoQueries.deEntidad("tareas").executeAsList().size)
        assertEquals(ORG, base.conjuntoTrabajoQueries.una("alcance", ORG).executeAsOne().org_id)
        assertEquals(HUERTA, base.conjuntoTrabajoQueries.una("visitas", "0190a1b2-0000-7000-8000-000000000601").executeAsOne().huerta_id)

        // Lo capturado sin red se sube en la vuelta siguiente y vuelve aplicado en el pull.
        CambiarEstadoTarea(capturas).cambiar(tarea(TAREA), EstadoTarea.PENDIENTE, EstadoTarea.EN_PROCESO, null, false, "El Mirador")
        labor(HUERTA)
        assertEquals(2L, pendientes(usuario))
        val segunda = vuelta.correr().sync
        assertNull(segunda.fallo)
        assertEquals(2, segunda.aplicados)
        assertEquals(0L, pendientes(usuario))
        assertEquals(EstadoTarea.EN_PROCESO, tarea(TAREA).estado)
        assertFalse(motor.estado.value.enCurso)
        assertEquals(segunda, motor.estado.value.ultimo)
    }

    @Test
    fun un401RefrescaElTokenUnaSolaVez() = runBlocking {
        val usuario = entrar()
        val antes = AlmacenSesionAndroid(prefs).leer()!!.accessToken
        labor(HUERTA)
        // El servidor deja de aceptar el token: se refresca y la vuelta sigue.
        servidor.vencerTokens()
        val r = vuelta.correr().sync
        assertNull(r.fallo)
        assertEquals(1, r.aplicados)
        assertNotEquals(antes, AlmacenSesionAndroid(prefs).leer()!!.accessToken)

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
        val cambio = CambiarEstadoTarea(capturas)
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
        servidor.retirarOrg(ORG)
        val r = vuelta.correr().sync
        assertNull(r.fallo)
        val baja = r.bajas.single()
        assertEquals(ORG, baja.orgId)
        assertEquals("Huertos del Valle", baja.nombre)
        assertTrue(baja.filasBorradas > 0)
        assertEquals(listOf(baja), BorradoRemoto(base, reloj).sinVer(usuario, Dispatchers.IO).first())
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

    private companion object {
        const val ORG = "0190a1b2-0000-7000-8000-0000000000a1"
        const val HUERTA = "0190a1b2-0000-7000-8000-0000000000b1"
        const val TAREA = "0190a1b2-0000-7000-8000-0000000000c1"
    }
}
