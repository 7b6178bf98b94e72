@file:JvmName("ServidorTusKt")

package com.brivodex.acoply.campo.fotos

import com.brivodex.acoply.campo.ErrorDelServidor
import com.brivodex.acoply.campo.red.jsonCampo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * ¿El servidor negó el acceso? Un 403 siempre; un 400 solo si su cuerpo JSON
 * trae un `statusCode` (o `httpStatusCode`) 403, o un `code` AccessDenied.
 */
internal fun accesoNegado(e: ErrorDelServidor): Boolean = when {
    e.estado == 403 -> true
    e.estado != 400 -> false
    else -> {
        // A body that does not parse, or is not a JSON object, yields null and the answer is
        // false.
        val json = runCatching { jsonCampo.parseToJsonElement(e.cuerpo) as? JsonObject }.getOrNull()
        // && binds tighter than ||, so AccessDenied alone is enough. httpStatusCode is read only
        // when statusCode is missing.
        json != null && (json.textoDe("statusCode") ?: json.textoDe("httpStatusCode"))?.trim()?.toIntOrNull() == 403 ||
                json?.textoDe("code").equals("AccessDenied", ignoreCase = true)
    }
}

private fun JsonObject.textoDe(clave: String): String? = (this[clave] as? JsonPrimitive)?.contentOrNull
