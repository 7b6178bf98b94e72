package com.brivodex.acoply.campo.sso

import com.brivodex.acoply.campo.ConfigCampo
import com.brivodex.acoply.campo.ErrorTransitorio
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.sesion.Jwt
import com.brivodex.acoply.campo.sesion.Organizacion
import com.brivodex.acoply.campo.sesion.Sesion
import com.brivodex.acoply.campo.util.Reloj
import io.ktor.http.Url
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * El viaje SSO del campo: arma la ida al IdP con PKCE y, cuando vuelve el
 * redirect, canjea el código y congela la sesión.
 */
internal class FlujoSso(
    private val config: ConfigCampo,
    private val almacen: AlmacenPkce,
    private val canje: CanjeSso,
    private val gestor: GestorSesion,
    private val reloj: Reloj,
    private val idDispositivo: () -> String,
    private val vigenciaMs: Long = 10 * 60 * 1000L,
) {

    /**
     * Arma la URL de ida al authorize del IdP. El verificador PKCE queda guardado
     * bajo el `state` hasta el regreso; los viajes vencidos se podan antes.
     *
     * @return La URL del authorize.
     */
    fun urlDeInicio(): String {
        val ahora = reloj.ahora().toEpochMilliseconds()
        almacen.podar(ahora - vigenciaMs)
        val verifier = Pkce.nuevoVerifier()
        val estado = Pkce.nuevoState()
        // Solo el challenge sale en la URL; el verificador queda en el almacén.
        almacen.guardar(estado, EntradaPkce(verifier = verifier, creadoMs = ahora))
        val parametros = listOf(
            "client_id" to config.clientId,
            "redirect_uri" to config.redirectUri,
            "code_challenge" to Pkce.retoS256(verifier),
            "code_challenge_method" to "S256",
            "state" to estado,
        )
        val query = parametros.joinToString("&") { (k, v) ->
            "$k=${v.encodeURLParameter()}"
        }
        return "${config.idpUrl.trimEnd('/')}/oauth/authorize?$query"
    }

    /**
     * URL que cierra la sesión del IdP y vuelve a la ida, para entrar con otra cuenta.
     *
     * @return La URL de logout con la ida como `return_to`.
     */
    fun urlConOtraCuenta(): String =
        "${config.idpUrl.trimEnd('/')}/logout?return_to=${urlDeInicio().encodeURLParameter()}"

    /**
     * Procesa la URL de regreso del IdP: canje directo, rechazo del IdP o fallo.
     *
     * @return El resultado clasificado.
     */
    suspend fun completar(regreso: String): ResultadoSso {
        val url = runCatching { Url(regreso) }.getOrNull()
        val esperado = Url(config.redirectUri)
        if (url == null ||
            url.protocol != esperado.protocol ||
            url.host != esperado.host ||
            url.encodedPath.trimEnd('/') != esperado.encodedPath.trimEnd('/')
        ) {
            return ResultadoSso.Fallo(MotivoSso.ENLACE_AJENO)
        }
        val state = url.parameters["state"]
        val error = url.parameters["error"]
        if (error != null) {
            // Un error solo cuenta si cierra un viaje en vuelo; si no, se descarta.
            if (!state.isNullOrBlank() && almacen.buscar(state) != null) {
                almacen.liberar(state)
                return ResultadoSso.Fallo(
                    motivo = MotivoSso.IDP_RECHAZO,
                    codigo = ErroresIdp.conocido(error),
                )
            }
            return ResultadoSso.Ignorado
        }
        val code = url.parameters["code"]
        if (code.isNullOrBlank() || state.isNullOrBlank()) {
            return ResultadoSso.Fallo(MotivoSso.ENLACE_INCOMPLETO)
        }
        val entrada = almacen.buscar(state)
            ?: return ResultadoSso.Fallo(MotivoSso.VIAJE_DESCONOCIDO)
        return try {
            if (reloj.ahora().toEpochMilliseconds() - entrada.creadoMs > vigenciaMs) {
                ResultadoSso.Fallo(MotivoSso.VIAJE_VENCIDO)
            } else {
                val respuesta = canje.canjear(
                    code = code,
                    verifier = entrada.verifier,
                    redirectUri = config.redirectUri,
                    deviceId = idDispositivo(),
                )
                val sesion = sesionDe(respuesta, reloj.ahora().toEpochMilliseconds())
                if (sesion == null) {
                    ResultadoSso.Fallo(MotivoSso.RESPUESTA_INVALIDA)
                } else {
                    gestor.iniciar(sesion)
                    ResultadoSso.Listo(sesion)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ErrorCanje) {
            // El backend pide que el alta de esta empresa se haga en la web.
            if (e.codigo == "native_onboarding_required") {
                ResultadoSso.AltaEnWeb(flujo = e.flujo, empresa = e.empresa)
            } else {
                ResultadoSso.Fallo(MotivoSso.CANJE, codigo = e.codigo, detalle = e.subcodigo)
            }
        } catch (e: ErrorTransitorio) {
            ResultadoSso.Fallo(MotivoSso.SIN_RED, detalle = e.message)
        } catch (e: SerializationException) {
            // El cuerpo de la respuesta no siguió el contrato.
            ResultadoSso.Fallo(MotivoSso.RESPUESTA_INVALIDA, detalle = e.message)
        } catch (e: IllegalArgumentException) {
            ResultadoSso.Fallo(MotivoSso.RESPUESTA_INVALIDA, detalle = e.message)
        } finally {
            // Un viaje no canjea dos veces: una recaída cae en VIAJE_DESCONOCIDO.
            almacen.liberar(state)
        }
    }

    @Suppress("ReturnCount")
    private fun sesionDe(r: RespuestaCanje, ahoraMs: Long): Sesion? {
        val sujeto = Jwt.sujeto(r.accessToken)
        val identidadId = r.user?.id ?: sujeto ?: return null
        // Si el token trae sujeto, tiene que coincidir con el usuario devuelto.
        if (sujeto != null && sujeto != identidadId) return null
        if (r.accessToken.isBlank() || r.refreshToken.isBlank()) return null
        return Sesion(
            accessToken = r.accessToken,
            refreshToken = r.refreshToken,
            venceEnMs = GestorSesion.venceEn(ahoraMs, r.expiresIn, r.expiresAt),
            usuarioId = identidadId,
            correo = r.user?.email,
            nombre = r.user?.nombre,
            orgActivaId = r.orgActivaId,
            organizaciones = r.organizations.map {
                Organizacion(orgId = it.orgId, nombre = it.name, roles = it.roles)
            },
        )
    }
}

/**
 * Deja pasar al registro solo los códigos con forma conocida; el resto sale como "otro".
 */
internal fun codigoParaRegistro(codigo: String?): String =
    when {
        codigo == null -> "sin_codigo"
        Regex("[a-z0-9_]{1,64}").matches(codigo) -> codigo
        else -> "otro"
    }
