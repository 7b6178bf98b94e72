package com.brivodex.acoply.campo.dominio

import kotlinx.serialization.json.JsonObject

/**
 * Una referencia por ingrediente activo: el plazo de seguridad (PHI) sugerido
 * y una nota opcional.
 */
data class IngredienteReferencia(
    val id: String,
    val orgId: String?,
    val ingredienteActivo: String,
    val phiSugeridoDias: Int?,
    val nota: String?,
) {
    companion object {
        /** Mapea una fila. Devuelve `null` si faltan id o ingrediente activo. */
        fun desde(fila: JsonObject): IngredienteReferencia? {
            // Unlike Huerta and Insumo, org_id is optional here, so a row without it still maps;
            // only id and ingrediente_activo are required.
            val id = fila.texto("id") ?: return null
            val ingrediente = fila.texto("ingrediente_activo") ?: return null
            return IngredienteReferencia(
                id = id,
                orgId = fila.texto("org_id"),
                ingredienteActivo = ingrediente,
                phiSugeridoDias = fila.entero("phi_sugerido_dias"),
                nota = fila.texto("nota"),
            )
        }
    }
}
