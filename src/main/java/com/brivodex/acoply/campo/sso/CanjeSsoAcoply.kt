/*
 * Trades an SSO authorization code and its PKCE verifier for a session through one JSON POST. The
 * reply is classified in a fixed order: a success status is decoded, then an `error` field in the
 * body, then a transient status, then a fallback `respuesta_ilegible` code.
 */
package com.brivodex.acoply.campo.sso

import com.brivodex.acoply.campo.ConfigCampo
import com.brivodex.acoply.campo.ErrorTransitorio
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.red.postJson
import io.ktor.client.HttpClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Adaptador: `POST {base}/functions/v1/sso-callback`, con `apikey` si hay llave anónima.
 * Una respuesta correcta se decodifica como [RespuestaCanje]; un cuerpo con `error` se lanza como
 * [ErrorCanje]; sin él, una respuesta transitoria se lanza como [ErrorTransitorio].
 */
internal class CanjeSsoAcoply(
    private val http: HttpClient,
    private val config: ConfigCampo,
) : CanjeSso {

    override suspend fun canjear(code: String, verifier: String, redirectUri: String, deviceId: String): RespuestaCanje {
        val cuerpo = buildJsonObject {
            put("code", code)
            put("code_verifier", verifier)
            put("redirect_uri", redirectUri)
            put("device_id", deviceId)
        }
        val cabeceras = if (config.tieneLlaveAnon) mapOf("apikey" to config.anonKey) else emptyMap()
        val respuesta = http.postJson(
            "${config.base}/functions/v1/sso-callback",
            cuerpo.toString(),
            cabeceras,
        )
        if (respuesta.ok) {
            // A body that fails to decode despite a success status raises the serializer's
            // exception, not ErrorCanje.
            return jsonCampo.decodeFromString(RespuestaCanje.serializer(), respuesta.texto)
        }
        // runCatching turns a non-JSON or non-object body, such as an HTML error page, into null
        // so the later checks still run.
        val objeto = runCatching { jsonCampo.parseToJsonElement(respuesta.texto).jsonObject }.getOrNull()
        // A JSON null `error` counts as absent.
        val codigoError = objeto?.get("error")?.jsonPrimitive?.contentOrNull
        if (codigoError != null) {
            // `detail` is kept only when it is a JSON object; any other shape becomes null.
            throw ErrorCanje(codigoError, respuesta.estado, objeto?.get("detail") as? JsonObject)
        }
        // Because this check follows the `error` check, a transient status whose body has an error
        // code is still thrown as ErrorCanje.
        if (respuesta.transitoria) {
            throw ErrorTransitorio("sso-callback respondió ${respuesta.estado}")
        }
        throw ErrorCanje("respuesta_ilegible", respuesta.estado, null)
    }

}
