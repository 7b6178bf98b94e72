package com.brivodex.acoply.campo.dominio.sonda

import kotlinx.serialization.json.JsonObject

/**
 * Una "trama" = un conjunto de valores leídos a la vez en un mismo instante, con
 * profundidad, punto y método NPK opcionales.
 */
data class TramaSonda(
    val capturadaEn: String,
    val valores: Map<VariableSonda, Double>,
    val payload: JsonObject,
    val origen: OrigenLectura,
    val profundidadCm: Double? = null,
    val punto: String? = null,
    val metodoNpk: MetodoNpk? = null
)
