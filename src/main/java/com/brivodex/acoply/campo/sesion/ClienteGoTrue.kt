package com.brivodex.acoply.campo.sesion

import com.brivodex.acoply.campo.ConfigCampo
import com.brivodex.acoply.campo.ErrorDelServidor
import com.brivodex.acoply.campo.ErrorTransitorio
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.red.postJson

import io.ktor.client.HttpClient

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Cliente de los endpoints de GoTrue para refrescar y cerrar la sesión.
 */
class ClienteGoTrue(
    private val http: HttpClient,
    private val config: ConfigCampo,
) : ServicioTokens {

    @Throws(ErrorDelServidor::class, ErrorTransitorio::class)
    override suspend fun refrescar(refreshToken: String): ResultadoRefresco {
        val url = "${config.base}/auth/v1/token?grant_type=refresh_token"
        // buildJsonObject escapes the token, so any quotes in it cannot break the body.
        val cuerpo = buildJsonObject { put("refresh_token", refreshToken) }.toString()
        val r = http.postJson(
            url,
            cuerpo,
            mapOf("apikey" to config.anonKey),
        )

        if (r.ok) {
            // A successful body that does not match TokensGoTrue throws a serialization exception.
            // That is neither ErrorDelServidor nor ErrorTransitorio.
            val tokens = jsonCampo.decodeFromString(TokensGoTrue.serializer(), r.texto)
            return ResultadoRefresco.Nuevos(tokens)
        }

        // Transitoria: se avisa para reintentar con el MISMO token, antes de mirar el código
        // de error del cuerpo.
        if (r.transitoria) {
            throw ErrorTransitorio("GoTrue respondió ${r.estado}")
        }

        // Código de error del cuerpo: `error_code` y, si falta, `error`.
        val cuerpoError = runCatching { jsonCampo.parseToJsonElement(r.texto).jsonObject }.getOrNull()
        // Example: {"error_code":"session_not_found"} gives session_not_found. A body that is not
        // JSON, or has neither field, gives null, which is not in the set, so it ends at
        // ErrorDelServidor.
        val codigo = cuerpoError?.get("error_code")?.jsonPrimitive?.contentOrNull
            ?: cuerpoError?.get("error")?.jsonPrimitive?.contentOrNull

        // Un 400 con uno de estos códigos: la sesión terminó y no se recupera.
        if (r.estado == 400 && codigo in CODIGOS_DE_SESION_TERMINADA) {
            return ResultadoRefresco.Terminada(codigo)
        }

        // Every other failure, including a 400 with an unknown code, is reported with its status
        // and body.
        throw ErrorDelServidor(r.estado, r.texto)
    }

    override suspend fun cerrar(accessToken: String) {
        // `scope=local`: cierra solo la sesión de este access token.
        try {
            http.postJson(
                "${config.base}/auth/v1/logout?scope=local",
                "{}",
                mapOf(
                    "apikey" to config.anonKey,
                    "Authorization" to "Bearer $accessToken",
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation must propagate so the coroutine stops. Otherwise the generic catch
            // below would swallow it.
            throw e
        } catch (e: Exception) {
            // Sin red o servidor caído: se ignora y la sesión remota no se cierra.
        }
    }

    companion object {
        /** Los códigos GoTrue de sesión terminada. Con cualquier otro código el refresco
         *  fallido cae a `ErrorDelServidor`. */
        val CODIGOS_DE_SESION_TERMINADA = setOf(
            "refresh_token_not_found",
            "refresh_token_already_used",
            "session_not_found",
            "session_expired",
            "invalid_grant",
        )
    }
}
