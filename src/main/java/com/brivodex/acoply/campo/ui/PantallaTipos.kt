package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.dominio.AplicacionVista

// Traduce la posición de una fila de aplicaciones al tipo de contenido de su vista.
class PantallaTipos(
    private val contentType: (AplicacionVista) -> Any?,
    private val items: List<AplicacionVista>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // index must lie within items, or this throws IndexOutOfBoundsException before contentType
        // runs.
        val vista = items[index]
        return contentType(vista)
    }
}
