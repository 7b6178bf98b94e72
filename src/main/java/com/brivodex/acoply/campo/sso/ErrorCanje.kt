package com.brivodex.acoply.campo.sso

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * El canje del sso-callback falló. [codigo] identifica el error y [estado] es el HTTP. [detalle] trae
 * campos extra cuando los hay; de ahí se leen [subcodigo] (`error`), [empresa] (`company_name`) y
 * [flujo] (`flujo`).
 */
internal class ErrorCanje(
    val codigo: String,
    val estado: Int,
    val detalle: JsonObject?,
) : Exception("sso-callback: $codigo ($estado)") {
    /**
     * jsonPrimitive throws if the field holds an object or array; a missing field or JSON null
     * yields null.
     */
    val subcodigo: String? get() = detalle?.get("error")?.jsonPrimitive?.contentOrNull

    /**
     * Same rule as subcodigo: a non-primitive value throws here.
     */
    val empresa: String? get() = detalle?.get("company_name")?.jsonPrimitive?.contentOrNull

    val flujo: String? get() = detalle?.get("flujo")?.jsonPrimitive?.contentOrNull
}
