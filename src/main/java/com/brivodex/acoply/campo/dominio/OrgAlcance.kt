/*
 * Turns one JSON row into an OrgAlcance: org_id is required, org_name and relacion may be absent,
 * and huertas becomes a set of strings.
 */
package com.brivodex.acoply.campo.dominio

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

data class OrgAlcance(
    val orgId: String,
    val nombre: String?,
    val relacion: String?,
    val huertas: Set<String>,
) {
    companion object {
        /** Construye el alcance desde una fila JSON; null si falta `org_id`. */
        fun desde(fila: JsonObject): OrgAlcance? {
            val orgId = fila.texto("org_id") ?: return null
            // A missing or non-array huertas yields an empty set; non-primitive or null elements
            // are dropped and duplicates collapse, so ["a","a",null] gives {"a"}.
            val huertas = (fila["huertas"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?.toSet()
                .orEmpty()
            return OrgAlcance(
                orgId = orgId,
                nombre = fila.texto("org_name"),
                relacion = fila.texto("relacion"),
                huertas = huertas,
            )
        }
    }
}
