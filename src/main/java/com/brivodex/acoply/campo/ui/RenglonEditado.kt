/*
 * Pairs a product line with editable comma-separated ingredient text; aRenglon rebuilds the line
 * from that text.
 */
package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.dominio.RenglonProducto

data class RenglonEditado(
    val renglon: RenglonProducto,
    val ingredientesTexto: String = renglon.ingredientes.joinToString(", "),
    val dosisRecomendada: String? = null,
) {
    fun aRenglon(): RenglonProducto {
        // With an insumoId set, the edited text is ignored.
        if (renglon.insumoId != null) return renglon
        // Example: "a, ,b" gives [a, b], named "a, b".
        val ingredientes = ingredientesTexto.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val nombre = ingredientes.joinToString(", ").ifBlank { "Producto fuera del catálogo" }
        return renglon.copy(nombre = nombre, ingredientes = ingredientes)
    }
}
