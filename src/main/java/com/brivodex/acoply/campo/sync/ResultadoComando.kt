package com.brivodex.acoply.campo.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Resultado que devuelve el servidor para un comando enviado.
 */
@Serializable
data class ResultadoComando(
    @SerialName("client_uuid") val clientUuid: String?,
    val status: String,
    val reason: String? = null,
    val server: JsonElement? = null,
)
