package com.brivodex.acoply.campo.dominio

import kotlinx.serialization.json.JsonObject

/**
 * Un insumo del catálogo de la organización: nombre comercial, ingredientes
 * activos, tipo, registro, PHI (si lo trae) y dosis recomendada.
 */
data class Insumo(
    val id: String,
    val orgId: String,
    val nombreComercial: String,
    val ingredientesActivos: List<String>,
    val tipo: String?,
    val registro: String?,
    val phiDias: Int?,
    val dosisRecomendada: String?,
) {
    companion object {
        /** Mapea una fila. Devuelve `null` solo si faltan sus ids. */
        fun desde(fila: JsonObject): Insumo? {
            val id = fila.texto("id") ?: return null
            val orgId = fila.texto("org_id") ?: return null
            // Only the trade name and the recommended dose treat blank text specially: the name
            // gets a fallback and the dose becomes null. Tipo and registro keep an empty string as
            // it came.
            return Insumo(
                id = id,
                orgId = orgId,
                nombreComercial = fila.texto("nombre_comercial")?.ifBlank { null } ?: "Producto sin nombre",
                ingredientesActivos = fila.textos("ingredientes_activos"),
                tipo = fila.texto("tipo"),
                registro = fila.texto("registro"),
                phiDias = fila.entero("phi_dias"),
                dosisRecomendada = fila.texto("dosis_recomendada")?.ifBlank { null },
            )
        }
    }
}
