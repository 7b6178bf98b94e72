package com.brivodex.acoply.campo.dominio

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Una huerta, tal como viene en una fila JSON del backend.
 *
 * Si un dato no vino en la fila, queda en `null`; solo el nombre tiene un valor
 * por defecto.
 */
data class Huerta(
    val id: String,
    val orgId: String,
    val nombre: String,
    val codigo: String?,
    val cultivo: String?,
    val variedad: String?,
    val region: String?,
    val hectareas: Double?,
    val estado: String?,
) {
    companion object {
        /** Mapea una fila. Devuelve `null` solo si faltan id/org_id. */
        fun desde(fila: JsonObject): Huerta? {
            // Both ids are required. A row that lacks either one, or holds JSON null for it, is
            // dropped instead of being mapped with a placeholder.
            val id = fila.texto("id") ?: return null
            val orgId = fila.texto("org_id") ?: return null
            // A blank or absent name falls back to "Huerta sin nombre". Hectares accepts a number
            // or numeric text such as "2.5"; anything else, including an array or object, becomes
            // null.
            return Huerta(
                id = id,
                orgId = orgId,
                nombre = fila.texto("name")?.ifBlank { null } ?: "Huerta sin nombre",
                codigo = fila.texto("code"),
                cultivo = fila.texto("crop"),
                variedad = fila.texto("variety"),
                region = fila.texto("region"),
                hectareas = (fila["hectares"] as? JsonPrimitive)?.doubleOrNull,
                estado = fila.texto("status"),
            )
        }
    }
}

/** Lee el contenido de texto de un campo del JSON, o `null` si falta o es `null`. */
fun JsonObject.texto(campo: String): String? =
    (this[campo] as? JsonPrimitive)?.contentOrNull
