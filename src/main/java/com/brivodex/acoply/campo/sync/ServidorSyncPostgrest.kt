package com.brivodex.acoply.campo.sync

import com.brivodex.acoply.campo.ConfigCampo
import com.brivodex.acoply.campo.ErrorDelServidor
import com.brivodex.acoply.campo.ErrorTransitorio
import com.brivodex.acoply.campo.NoAutorizado
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.red.postJson

import io.ktor.client.HttpClient

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Transporte de la sincronización sobre los RPC de Postgrest (`sync_push` y `sync_pull`),
 * con la llave anónima más el JWT del campo.
 */
class ServidorSyncPostgrest(
    private val http: HttpClient,
    private val config: ConfigCampo,
) : ServidorSync {
    override suspend fun push(token: String, dispositivo: Dispositivo, comandos: List<Comando>): RespuestaPush {
        val args = buildJsonObject {
            put("p_device", jsonCampo.encodeToJsonElement(Dispositivo.serializer(), dispositivo))
            put("p_commands", jsonCampo.encodeToJsonElement(ListSerializer(Comando.serializer()), comandos))
        }.toString()
        return leer(llamar("sync_push", token, args), RespuestaPush.serializer())
    }

    override suspend fun pull(token: String, cursor: JsonElement, limite: Int): RespuestaPull {
        val args = buildJsonObject {
            // The cursor goes to the server exactly as received; this class never reads or builds
            // it.
            put("p_cursor", cursor)
            put("p_limit", limite)
        }.toString()
        return leer(llamar("sync_pull", token, args), RespuestaPull.serializer())
    }

    /**
     * The anonymous key goes in every request, and the field token goes in Authorization.
     */
    private suspend fun llamar(rpc: String, token: String, cuerpo: String): String {
        val respuesta = http.postJson(
            "${config.base}/rest/v1/rpc/$rpc",
            cuerpo,
            mapOf(
                "apikey" to config.anonKey,
                "Authorization" to "Bearer $token",
            ),
        )
        if (respuesta.ok) return respuesta.texto
        // 401 tiene su propia excepción, aparte de los fallos duros y los transitorios.
        if (respuesta.estado == 401) throw NoAutorizado(respuesta.texto.take(200))
        // This check comes after the 401 check, so an unauthorized reply is never reported as
        // transient even if the response flags it as such.
        if (respuesta.transitoria) {
            throw ErrorTransitorio("$rpc respondió ${respuesta.estado}")
        }
        // Any other failing status keeps the whole body, unlike the 401 message, which is cut to
        // 200 characters.
        throw ErrorDelServidor(respuesta.estado, respuesta.texto)
    }

    /**
     * Una respuesta que no se entiende es un error del servidor. El error dice QUÉ encontró,
     * para que «respuesta ilegible» no quede a secas.
     */
    private fun <T> leer(texto: String, serializador: KSerializer<T>): T =
        try {
            jsonCampo.decodeFromString(serializador, texto)
        } catch (e: SerializationException) {
            // The HTTP call itself succeeded, so 200 is the status recorded; an unreadable body is
            // still treated as a server error.
            throw ErrorDelServidor(200, "respuesta ilegible (${queEs(texto)}): ${e.message}")
        } catch (e: IllegalArgumentException) { // un numérico fuera de rango, por ejemplo
            throw ErrorDelServidor(200, "respuesta ilegible (${queEs(texto)}): ${e.message}")
        }

    /**
     * Si era JSON pero no de la forma esperada, o si ni eso. La causa concreta la trae la
     * excepción que acompaña a este resumen.
     */
    private fun queEs(texto: String): String =
        if (runCatching { jsonCampo.parseToJsonElement(texto) }.isSuccess) {
            "JSON sin la forma del sobre"
        } else {
            "no es JSON"
        }
}
