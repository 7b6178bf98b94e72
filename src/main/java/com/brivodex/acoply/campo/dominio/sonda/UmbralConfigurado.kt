package com.brivodex.acoply.campo.dominio.sonda

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Rango plausible configurado para una variable, opcionalmente por cultivo y
 * por organización.
 */
data class UmbralConfigurado(
    val variable: String,
    val cultivo: String?,
    val min: Double,
    val max: Double,
    val orgId: String? = null
) {
    companion object {
        /** Una fila plana → modelo; null si falta la variable o no trae rangos válidos. */
        fun desde(fila: JsonObject): UmbralConfigurado? {
            // A JSON null or a non-primitive field counts as missing. doubleOrNull also accepts
            // numbers sent as strings, such as "12.5".
            val variable = (fila["variable"] as? JsonPrimitive)?.contentOrNull ?: return null
            val min = (fila["plausible_min"] as? JsonPrimitive)?.doubleOrNull ?: return null
            val max = (fila["plausible_max"] as? JsonPrimitive)?.doubleOrNull ?: return null
            // A missing or null crop_type or org_id stays null rather than rejecting the row.
            return UmbralConfigurado(
                variable = variable,
                cultivo = (fila["crop_type"] as? JsonPrimitive)?.contentOrNull,
                min = min,
                max = max,
                orgId = (fila["org_id"] as? JsonPrimitive)?.contentOrNull
            )
        }
    }
}
