package com.brivodex.acoply.campo.dominio.mezcla

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Un producto del catálogo: el insumo con su phi, su formulación y su dosis recomendada.
 *
 * [id] es el ancla estable del preparado; el nombre comercial no se usa para cruzar.
 */
data class Insumo(
    val id: String,
    /** Org dueña, o `null`. */
    val orgId: String?,
    val nombreComercial: String,
    /** Ingredientes activos. */
    val ingredientesActivos: List<String>,
    val tipo: String?,
    val phiDias: Int?,
    val dosisRecomendada: String?,
    /** De dónde salió el phi. */
    val fuentePhi: String?,
    val formulacion: Formulacion,
) {
    companion object {
        fun desde(fila: JsonObject): Insumo? {
            // Yields null for a missing key, a JSON null, or an object or array value.
            fun texto(clave: String) = (fila[clave] as? JsonPrimitive)?.contentOrNull

            // A row without a usable id is dropped by returning null, since id is the only stable
            // anchor.
            val id = texto("id") ?: return null
            return Insumo(
                id = id,
                orgId = texto("org_id"),
                nombreComercial = texto("nombre_comercial")?.takeUnless { it.isBlank() } ?: "Producto sin nombre",
                ingredientesActivos = (fila["ingredientes_activos"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    ?: emptyList(),
                tipo = texto("tipo"),
                phiDias = (fila["phi_dias"] as? JsonPrimitive)?.let {
                    // Truncates toward zero, so 7.9 becomes 7 days; a value that is not numeric
                    // leaves phiDias null. Numbers sent as strings such as "14" are still read.
                    it.doubleOrNull?.toInt()
                },
                dosisRecomendada = texto("dosis_recomendada"),
                fuentePhi = texto("fuente_phi"),
                formulacion = Formulacion.de(texto("formulacion")),
            )
        }
    }
}
