package com.brivodex.acoply.campo.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Respuesta del pull de sincronización: `changes` y `tombstones` agrupados por clave.
 *
 * `cursor` y las filas se mantienen como [JsonElement] sin interpretar.
 */
@Serializable
data class RespuestaPull(
    val changes: Map<String, List<JsonObject>> = emptyMap(),
    val tombstones: Map<String, List<JsonElement>> = emptyMap(),
    val cursor: JsonElement,
    @SerialName("has_more") val hasMore: Boolean,
    @SerialName("server_time") val serverTime: String? = null,
)
