package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.dominio.Insumo

// Traduce la posición de una fila del catálogo a la clave de su insumo.
class DialogoCatalogoClaves(
    private val key: (Insumo) -> Any,
    private val items: List<Insumo>,
) : (Int) -> Any {

    /**
     * index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
