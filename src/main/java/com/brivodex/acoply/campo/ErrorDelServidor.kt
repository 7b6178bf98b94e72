/*
 * Wraps a failed HTTP response as an exception whose message shows the status and at most 300
 * characters of the body. Each property re-parses the body on every read, and yields null or false
 * when the body is not a JSON object.
 */
package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.red.jsonCampo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class ErrorDelServidor(
    val estado: Int,
    val cuerpo: String,
) : Exception("HTTP $estado: ${cuerpo.take(300)}") {

    // `hint` de PostgREST.
    val pista: String? get() = runCatching {
        (jsonCampo.parseToJsonElement(cuerpo).jsonObject["hint"] as? JsonPrimitive)?.contentOrNull
    }.getOrNull()

    val codigoPostgrest: String? get() = runCatching {
        (jsonCampo.parseToJsonElement(cuerpo).jsonObject["code"] as? JsonPrimitive)?.contentOrNull
    }.getOrNull()

    // Vino de PostgREST (traía `code`/`hint` no vacíos).
    val dePostgrest: Boolean get() = runCatching {
        val obj = jsonCampo.parseToJsonElement(cuerpo).jsonObject
        obj.tiene("code") || obj.tiene("hint")
    }.getOrDefault(false)

    private fun JsonObject.tiene(clave: String): Boolean {
        val primitive = this[clave] as? JsonPrimitive
        // Missing, non-primitive, JSON null or blank values all count as absent.
        return !primitive?.contentOrNull.isNullOrBlank()
    }
}
