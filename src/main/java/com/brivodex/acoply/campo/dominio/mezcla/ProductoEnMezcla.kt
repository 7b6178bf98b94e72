package com.brivodex.acoply.campo.dominio.mezcla

/** Un producto entrando al balde: ya enlazado al catálogo y con su dosis resuelta. */
data class ProductoEnMezcla(
    val id: String,
    val nombre: String,
    val formulacion: Formulacion,
    val ingredientesActivos: List<String>,
    val phiDias: Int?,
    val fuentePhi: String?,
    /** Dosis que usa la mezcla (la propia o, si no se puso, la recomendada). */
    val dosis: String?,
) {
    companion object {
        /**
         * A blank own dose falls back to the recommended one: "  " uses dosisRecomendada, while "
         * 2 L/ha " is kept as "2 L/ha". The recommended dose is not trimmed.
         */
        fun de(insumo: Insumo, dosis: String?) = ProductoEnMezcla(
            id = insumo.id,
            nombre = insumo.nombreComercial,
            formulacion = insumo.formulacion,
            ingredientesActivos = insumo.ingredientesActivos,
            phiDias = insumo.phiDias,
            fuentePhi = insumo.fuentePhi,
            dosis = dosis?.trim()?.ifEmpty { null } ?: insumo.dosisRecomendada,
        )
    }
}
