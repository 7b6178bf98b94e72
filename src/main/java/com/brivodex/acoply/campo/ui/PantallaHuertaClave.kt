/*
 * Turns a list index into its item's key by applying key.
 */
package com.brivodex.acoply.campo.ui

class PantallaHuertaClave<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
