package com.brivodex.acoply.campo.sesion

import com.brivodex.acoply.campo.util.Base64Url
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lectura de los reclamos de un JWT (segmento de carga útil). No verifica la firma.
 * Si el token no se puede leer, devuelve nulls en vez de lanzar.
 */
object Jwt {

    private val json = Json { ignoreUnknownKeys = true }

    /** Los reclamos del payload, o null si el token es ilegible. */
    fun reclamos(token: String): JsonObject? = try {
        val partes = token.split('.')
        // A signed token has exactly three dot-separated parts, so any other count, including a
        // five-part encrypted token, gives null without decoding anything.
        if (partes.size != 3) null
        else {
            val carga = Base64Url.decodificar(partes[1]).decodeToString()
            json.parseToJsonElement(carga).jsonObject
        }
    } catch (e: Throwable) {
        // Bad Base64, text that is not JSON and a payload that is not a JSON object all come out
        // here as null.
        null
    }

    /** Identificador del sujeto (claim `sub`), o null si no se puede leer. */
    fun sujeto(token: String): String? =
        reclamos(token)?.get("sub")?.jsonPrimitive?.contentOrNull
}
