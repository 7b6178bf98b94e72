package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.dominio.Insumo

// Traduce la posición de una fila del catálogo al tipo de contenido de su insumo.
class DialogoCatalogoTipos(
    private val contentType: (Insumo) -> Any?,
    private val items: List<Insumo>,
) : (Int) -> Any? {

    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException before
     * contentType runs.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
