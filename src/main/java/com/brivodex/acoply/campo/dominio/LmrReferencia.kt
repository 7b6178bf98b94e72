/*
 * Models the maximum residue limit of one ingredient in one market and builds it from a JSON row.
 * The factory returns null rather than throwing when a required field cannot be read.
 */
package com.brivodex.acoply.campo.dominio

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Límite máximo de residuos (LMR) de un ingrediente para un mercado, en mg/kg.
 */
data class LmrReferencia(
    val id: String,
    val orgId: String?,
    val ingredienteId: String,
    val mercadoId: String,
    val valorMgKg: Double,
    val fuente: String?,
    val vigencia: String?,
) {
    companion object {
        /**
         * Each "?: return null" exits the factory early, so a row lacking id, ingrediente_id,
         * market_id, or a numeric valor_mg_kg yields null. A JSON null under valor_mg_kg fails the
         * same way.
         */
        fun desde(fila: JsonObject): LmrReferencia? = LmrReferencia(
            id = fila.texto("id") ?: return null,
            orgId = fila.texto("org_id"),
            ingredienteId = fila.texto("ingrediente_id") ?: return null,
            mercadoId = fila.texto("market_id") ?: return null,
            valorMgKg = (fila["valor_mg_kg"] as? JsonPrimitive)?.doubleOrNull ?: return null,
            fuente = fila.texto("fuente"),
            vigencia = fila.texto("vigencia"),
        )
    }
}
