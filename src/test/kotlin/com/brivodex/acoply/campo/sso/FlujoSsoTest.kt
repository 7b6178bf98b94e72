/*
 * Unit tests for FlujoSso built from in-memory implementations of the PKCE store, session store,
 * token service and exchange, plus a clock read from ahoraMs. The exchange records each call's
 * arguments in canjes and answers with whatever respuesta returns, so a test sets respuesta before
 * calling completar. The tests cover the authorize URL and its PKCE challenge, the ways completar
 * rejects a return before exchanging, single use of each trip, and how exchange errors map to
 * results.
 */
package com.brivodex.acoply.campo.sso

import com.brivodex.acoply.campo.ConfigCampo
import com.brivodex.acoply.campo.ErrorTransitorio
import com.brivodex.acoply.campo.sesion.AlmacenSesion
import com.brivodex.acoply.campo.sesion.EstadoSesion
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.sesion.ResultadoRefresco
import com.brivodex.acoply.campo.sesion.ServicioTokens
import com.brivodex.acoply.campo.sesion.Sesion
import com.brivodex.acoply.campo.util.Reloj
import io.ktor.http.Url
import java.security.MessageDigest
import java.util.Base64
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FlujoSsoTest {

    /**
     * Mutable so a test can move the clock forward and push a trip past its age limit.
     */
    private var ahoraMs = 1_700_000_000_000L
    private val reloj = object : Reloj {
        override fun ahora() = Instant.fromEpochMilliseconds(ahoraMs)
    }
    private val pkce = object : AlmacenPkce {
        val m = mutableMapOf<String, EntradaPkce>()
        override fun buscar(state: String) = m[state]
        override fun guardar(state: String, entrada: EntradaPkce) { m[state] = entrada }
        override fun liberar(state: String) { m.remove(state) }
        // Removes every entry created before limiteMs, keyed by nothing but its creation time.
        override fun podar(limiteMs: Long) { m.values.removeAll { it.creadoMs < limiteMs } }
    }
    private val almacenSesion = object : AlmacenSesion {
        var s: Sesion? = null
        override fun leer() = s
        override fun guardar(sesion: Sesion) { s = sesion }
        override fun borrar() { s = null }
    }
    private val tokens = object : ServicioTokens {
        // Any refresh attempt fails the test, since none of these flows should refresh.
        override suspend fun refrescar(refreshToken: String): ResultadoRefresco = error("no se refresca aquí")
        override suspend fun cerrar(accessToken: String) {}
    }
    private val canjes = mutableListOf<List<String>>()
    /**
     * The default throws, so a completar that reaches the exchange without the test setting a
     * response fails.
     */
    private var respuesta: () -> RespuestaCanje = { error("sin respuesta") }
    private val canje = object : CanjeSso {
        override suspend fun canjear(code: String, verifier: String, redirectUri: String, deviceId: String): RespuestaCanje {
            canjes += listOf(code, verifier, redirectUri, deviceId)
            return respuesta()
        }
    }
    /**
     * idpUrl ends in two slashes while the authorize URL checked below has a single slash before
     * oauth.
     */
    private val config = ConfigCampo(
        supabaseUrl = "https://base.example",
        anonKey = "anon",
        idpUrl = "https://id.example//",
        clientId = "campo-movil",
        redirectUri = "https://app.cosecha.example/movil/sso",
        versionApp = "0.2.0 (10)",
    )
    private val gestor = GestorSesion(almacenSesion, tokens, reloj)
    private val flujo = FlujoSso(config, pkce, canje, gestor, reloj, { "dispositivo-1" })

    private fun parametros(url: String) = Url(url).parameters

    /**
     * The payload is base64url JSON carrying only sub, which the user-id check below compares with
     * the returned user.
     */
    private fun jwt(sub: String): String {
        val carga = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"$sub"}""".toByteArray())
        return "e30.$carga.firma"
    }

    @Test
    fun laIdaLlevaElRetoS256DelVerificadorSinRelleno() {
        val url = flujo.urlDeInicio()
        assertTrue(url, url.startsWith("https://id.example/oauth/authorize?"))
        val p = parametros(url)
        assertEquals("campo-movil", p["client_id"])
        assertEquals(config.redirectUri, p["redirect_uri"])
        assertEquals("S256", p["code_challenge_method"])
        val state = p["state"]!!
        // The verifier is found in the PKCE store under the state sent in the URL, which ties the
        // two together.
        val verifier = pkce.m.getValue(state).verifier
        // RFC 7636: 32 bytes dan 43 caracteres base64url, sin '='.
        assertEquals(43, verifier.length)
        assertFalse(verifier.contains('=') || state.contains('='))
        // Recomputes the challenge as base64url without padding of the SHA-256 of the verifier,
        // which must equal the code_challenge parameter.
        val reto = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        assertEquals(reto, p["code_challenge"])

        val otra = flujo.urlConOtraCuenta()
        assertTrue(otra, otra.startsWith("https://id.example/logout?return_to="))
        // The logout URL carries a return_to that leads back to a fresh authorize request.
        assertTrue(parametros(otra)["return_to"]!!.startsWith("https://id.example/oauth/authorize?"))
    }

    @Test
    fun completarRechazaLosRegresosQueNoCierranUnViaje() = runBlocking {
        val state = parametros(flujo.urlDeInicio())["state"]!!
        val r = config.redirectUri
        // Wrong host gives ENLACE_AJENO, a missing code gives ENLACE_INCOMPLETO, and an unknown
        // state gives VIAJE_DESCONOCIDO, all while the real trip stays open.
        assertEquals(MotivoSso.ENLACE_AJENO, (flujo.completar("https://otro.example/movil/sso?code=c&state=$state") as ResultadoSso.Fallo).motivo)
        assertEquals(MotivoSso.ENLACE_INCOMPLETO, (flujo.completar("$r?state=$state") as ResultadoSso.Fallo).motivo)
        assertEquals(MotivoSso.VIAJE_DESCONOCIDO, (flujo.completar("$r?code=c&state=otro") as ResultadoSso.Fallo).motivo)
        // Un error sin viaje en vuelo se ignora; con viaje, lo cierra con el código del IdP.
        assertEquals(ResultadoSso.Ignorado, flujo.completar("$r?error=access_denied&state=otro"))
        // With a known state the IdP error closes the trip as IDP_RECHAZO and keeps the error
        // code. The slash after the redirect URI is still accepted.
        assertEquals(
            ResultadoSso.Fallo(MotivoSso.IDP_RECHAZO, "access_denied"),
            flujo.completar("$r/?error=access_denied&state=$state"),
        )
        assertNull(pkce.buscar(state))

        val vencido = parametros(flujo.urlDeInicio())["state"]!!
        // Moves the clock 10 minutes plus 1 ms past the trip's start. The trip is then rejected as
        // VIAJE_VENCIDO and its entry removed.
        ahoraMs += 10 * 60 * 1000L + 1
        assertEquals(MotivoSso.VIAJE_VENCIDO, (flujo.completar("$r?code=c&state=$vencido") as ResultadoSso.Fallo).motivo)
        assertNull(pkce.buscar(vencido))
        // None of the rejected returns reached the exchange.
        assertTrue(canjes.isEmpty())
    }

    @Test
    fun completarCanjeaUnaVezYGuardaLaSesion() = runBlocking {
        val state = parametros(flujo.urlDeInicio())["state"]!!
        val verifier = pkce.m.getValue(state).verifier
        respuesta = {
            RespuestaCanje(
                accessToken = jwt("u1"), refreshToken = "r1", expiresIn = 3600,
                user = UsuarioCanje("u1", "ana@example.com", "Ana"),
                organizations = listOf(OrganizacionCanje("o1", "Huertos", roles = listOf("Productor"))),
            )
        }
        // The return carries a trailing slash, yet the exchange receives the configured redirect
        // URI without it, along with the code, the stored verifier and the device id.
        val listo = flujo.completar("${config.redirectUri}/?code=c1&state=$state") as ResultadoSso.Listo
        assertEquals(listOf("c1", verifier, config.redirectUri, "dispositivo-1"), canjes.single())
        assertEquals("u1", listo.sesion.usuarioId)
        assertEquals("ana@example.com", listo.sesion.correo)
        // Expiry is the current time plus expiresIn in milliseconds: 3600 s gives ahoraMs +
        // 3_600_000.
        assertEquals(ahoraMs + 3_600_000, listo.sesion.venceEnMs)
        assertEquals("o1", listo.sesion.organizaciones.single().orgId)
        assertEquals(EstadoSesion.Activa(listo.sesion), gestor.estado.value)
        // Cada viaje canjea una sola vez.
        assertEquals(
            MotivoSso.VIAJE_DESCONOCIDO,
            (flujo.completar("${config.redirectUri}?code=c1&state=$state") as ResultadoSso.Fallo).motivo,
        )

        // El sujeto del token tiene que ser el usuario devuelto.
        val otro = parametros(flujo.urlDeInicio())["state"]!!
        // The token's sub is u2 but the user is u1, so the result is RESPUESTA_INVALIDA and the
        // session stored earlier is left untouched.
        respuesta = { RespuestaCanje(jwt("u2"), "r1", user = UsuarioCanje("u1")) }
        assertEquals(MotivoSso.RESPUESTA_INVALIDA, (flujo.completar("${config.redirectUri}?code=c&state=$otro") as ResultadoSso.Fallo).motivo)
        assertEquals("u1", almacenSesion.s!!.usuarioId)
    }

    @Test
    fun completarClasificaLosErroresDelCanje() = runBlocking {
        // Each call starts a new trip, so every case below completes its own fresh state.
        fun regreso() = "${config.redirectUri}?code=c&state=${parametros(flujo.urlDeInicio())["state"]}"

        // A 409 native_onboarding_required turns its body's flujo and company_name into AltaEnWeb
        // instead of a failure.
        respuesta = { throw ErrorCanje("native_onboarding_required", 409, buildJsonObject { put("flujo", "incorporacion"); put("company_name", "Huertos") }) }
        assertEquals(ResultadoSso.AltaEnWeb("incorporacion", "Huertos"), flujo.completar(regreso()))

        respuesta = { throw ErrorCanje("sso_exchange_failed", 400, buildJsonObject { put("error", "invalid_client") }) }
        val canje = flujo.completar(regreso()) as ResultadoSso.Fallo
        // The body's error field becomes the third value of Fallo. paraRegistro keeps only the
        // reason and the server code.
        assertEquals(ResultadoSso.Fallo(MotivoSso.CANJE, "sso_exchange_failed", "invalid_client"), canje)
        assertTrue(canje.mensaje.startsWith("El servidor de Acoply no está autorizado"))
        assertEquals("CANJE sso_exchange_failed", canje.paraRegistro())

        // ErrorTransitorio is classified as SIN_RED.
        respuesta = { throw ErrorTransitorio("sin red") }
        assertEquals(MotivoSso.SIN_RED, (flujo.completar(regreso()) as ResultadoSso.Fallo).motivo)
        // Every trip is freed even when its exchange fails, and no failed exchange saves a
        // session.
        assertTrue(pkce.m.isEmpty())
        assertNull(almacenSesion.s)
    }
}
