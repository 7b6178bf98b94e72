package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.dominio.AplicacionVista

// Traduce la posición de una fila de aplicaciones a la clave de su vista.
class PantallaClaves(
    private val key: (AplicacionVista) -> Any,
    private val items: List<AplicacionVista>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        // index must lie within items, or this throws IndexOutOfBoundsException before key runs.
        val vista = items[index]
        return key(vista)
    }
}
