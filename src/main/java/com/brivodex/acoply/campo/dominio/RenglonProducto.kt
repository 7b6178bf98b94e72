package com.brivodex.acoply.campo.dominio

/**
 * El renglón editable de un producto: el formulado viene del catálogo
 * (Insumo) y la dosis la pone el aplicador.
 */
data class RenglonProducto(
    val insumoId: String?,
    val nombre: String,
    val ingredientes: List<String>,
    val dosis: String = "",
    val unidadDosis: String = UNIDADES_DE_DOSIS.first(),
    val phiDias: String = "",
) {
    companion object {
        /**
         * The dose is left empty for the applicator, and the unit defaults to the first entry of
         * UNIDADES_DE_DOSIS. A null phiDias becomes an empty string.
         */
        fun deInsumo(i: Insumo) = RenglonProducto(
            insumoId = i.id,
            nombre = i.nombreComercial,
            ingredientes = i.ingredientesActivos,
            phiDias = i.phiDias?.toString() ?: "",
        )
    }
}
