package com.brivodex.acoply.campo.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Respuesta del push de sincronización: resultados de los comandos. */
@Serializable
data class RespuestaPush(
    val results: List<ResultadoComando>,
    @SerialName("server_time") val serverTime: String? = null,
)
