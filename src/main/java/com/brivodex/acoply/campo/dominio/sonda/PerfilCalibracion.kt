package com.brivodex.acoply.campo.dominio.sonda

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Perfil de calibración de una [VariableSonda], con su `offset`, su `escala` y la fecha desde la que
 * está vigente (`vigenteDesde`, los 10 primeros caracteres de `valid_from`).
 */
public data class PerfilCalibracion(
    val variable: VariableSonda,
    val offset: Double,
    val escala: Double,
    val vigenteDesde: String,
    val sondaId: String? = null,
    val orgId: String? = null,
) {
    /** True si el perfil es identidad: escala 1 y offset 0. */
    public val esIdentidad: Boolean get() = escala == 1.0 && offset == 0.0

    public companion object {
        /** Construye un perfil desde una fila JSON; null si falta `variable`/`valid_from`. */
        public fun desde(fila: JsonObject): PerfilCalibracion? {
            // A missing key, a JSON null or an object/array value under `variable` rejects the
            // row.
            val variable = (fila["variable"] as? JsonPrimitive)?.contentOrNull?.let { VariableSonda.de(it) } ?: return null
            // Keeps the first 10 characters, the date part of an ISO-8601 timestamp; shorter
            // strings pass whole.
            val vigenteDesde = (fila["valid_from"] as? JsonPrimitive)?.contentOrNull?.take(10) ?: return null
            // A missing or non-numeric offset or scale falls back to 0.0 or 1.0, so such a row
            // yields an identity profile.
            return PerfilCalibracion(
                variable = variable,
                offset = (fila["offset_value"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
                escala = (fila["scale_value"] as? JsonPrimitive)?.doubleOrNull ?: 1.0,
                vigenteDesde = vigenteDesde,
                sondaId = (fila["device_id"] as? JsonPrimitive)?.contentOrNull,
                orgId = (fila["org_id"] as? JsonPrimitive)?.contentOrNull,
            )
        }
    }
}
