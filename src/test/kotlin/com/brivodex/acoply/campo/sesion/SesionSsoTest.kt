/*
 * Runs a full SSO login, token refresh and logout against ServidorDePrueba under Robolectric. The
 * fields build one chain on the same encrypted prefs: the configuration points at the server's
 * base URL, then come the GoTrue client, GestorSesion and FlujoSso. Because they share those
 * prefs, the sessions and PKCE entries the flow writes are what later reads see. The single test
 * does the browser's part by hand with navegar. It then drives the session through refresh,
 * server-side rejection, logout and expiry in one fixed order, each step using the tokens the
 * previous one left behind.
 */
package com.brivodex.acoply.campo.sesion

import android.app.Application
import com.brivodex.acoply.campo.ConfigCampo
import com.brivodex.acoply.campo.SesionVencida
import com.brivodex.acoply.campo.red.clienteHttpAndroid
import com.brivodex.acoply.campo.sso.CanjeSsoAcoply
import com.brivodex.acoply.campo.sso.FlujoSso
import com.brivodex.acoply.campo.sso.ResultadoSso
import com.brivodex.acoply.campo.util.RelojDelSistema
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.servidor.ServidorDePrueba
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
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

/** Entrar por SSO, refrescar el token y cerrar la sesión contra el servidor de prueba. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SesionSsoTest {
    private val servidor = ServidorDePrueba.iniciar()
    private val config = ConfigCampo(
        supabaseUrl = servidor.urlBase + "/",
        anonKey = "anon",
        idpUrl = servidor.urlBase,
        clientId = "campo-movil",
        redirectUri = "https://app.cosecha.example/movil/sso",
        versionApp = "0.2.0 (10)",
    )
    /**
     * Kotlin runs init blocks and property initializers in textual order, so the key store is
     * installed before PreferenciasCifradas on the next line is built.
     */
    init {
        AlmacenDeLlavesAndroid.instalar()
    }
    private val prefs = PreferenciasCifradas(RuntimeEnvironment.getApplication(), "campo_cifrado", Llavero())
    private val http = clienteHttpAndroid()
    private val goTrue = ClienteGoTrue(http, config)
    private val gestor = GestorSesion(AlmacenSesionAndroid(prefs), goTrue, RelojDelSistema)
    /**
     * The device id is a fixed value, so every exchange in this test sends the same one.
     */
    private val flujo = FlujoSso(
        config, AlmacenPkceAndroid(prefs), CanjeSsoAcoply(http, config), gestor, RelojDelSistema,
        { "0190a1b2-0000-7000-8000-00000000d001" },
    )

    /**
     * The server is started per test instance by the field above, so each test stops its own.
     */
    @After
    fun detener() = servidor.detener()

    /** Lo que hace el navegador: pide el authorize y devuelve a dónde lo redirige el IdP. */
    private fun navegar(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the IdP's 302 can be read and its Location (the redirect
        // URI with code and state) handed to completar.
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        return c.getHeaderField("Location")
    }

    @Test
    fun entraRefrescaYCierra() = runBlocking {
        val regreso = navegar(flujo.urlDeInicio())
        val listo = flujo.completar(regreso) as ResultadoSso.Listo
        assertEquals("0190a1b2-0000-7000-8000-00000000a001", listo.sesion.usuarioId)
        assertEquals("Lucía Ramírez", listo.sesion.nombre)
        // Reading through a fresh AlmacenSesionAndroid on the same prefs checks that the session
        // was persisted, not only held in memory.
        assertEquals(listo.sesion, AlmacenSesionAndroid(prefs).leer())
        // Completing a trip must remove its PKCE entry from the prefs.
        assertTrue(prefs.claves().none { it.startsWith("sso:pkce:") })

        // Vigente: el mismo token; rechazado por el servidor: uno nuevo, con el refresh rotado.
        val token = gestor.tokenVigente(listo.sesion.usuarioId)
        assertEquals(listo.sesion.accessToken, token)
        // After this call the server rejects the current access token, so refrescarTrasRechazo has
        // to fetch a new one.
        servidor.vencerTokens()
        val nuevo = gestor.refrescarTrasRechazo(token, listo.sesion.usuarioId)
        assertNotEquals(token, nuevo)
        // The stored refresh token must differ from the first one, which shows the refresh was
        // rotated and saved.
        val refresco = AlmacenSesionAndroid(prefs).leer()!!.refreshToken
        assertNotEquals(listo.sesion.refreshToken, refresco)
        // El refresh ya usado termina la sesión: queda vencida.
        assertEquals(ResultadoRefresco.Terminada("refresh_token_already_used"), goTrue.refrescar(listo.sesion.refreshToken))

        // Cerrar borra la sesión local y la cierra en el servidor.
        gestor.cerrar()
        assertEquals(EstadoSesion.SinSesion, gestor.estado.value)
        assertEquals(ResultadoRefresco.Terminada("session_not_found"), goTrue.refrescar(refresco))

        // Con la sesión terminada en el servidor, el refresco deja la sesión vencida.
        val otra = flujo.completar(navegar(flujo.urlConOtraCuenta().let(::navegar))) as ResultadoSso.Listo
        // Storing the refresh token closed by cerrar, with venceEnMs 0, makes the session look
        // expired at any clock reading and forces a refresh that the server answers with
        // session_not_found.
        AlmacenSesionAndroid(prefs).guardar(otra.sesion.copy(refreshToken = refresco, venceEnMs = 0))
        // A new GestorSesion starts from what is stored, not from the state the first manager
        // held.
        val g = GestorSesion(AlmacenSesionAndroid(prefs), goTrue, RelojDelSistema)
        // assertThrows takes a non-suspending lambda, hence the nested runBlocking.
        assertThrows(SesionVencida::class.java) { runBlocking { g.tokenVigente() } }
        assertTrue(g.estado.value is EstadoSesion.Vencida)
    }
}
