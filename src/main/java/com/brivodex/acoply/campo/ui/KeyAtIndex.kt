/*
 * Maps a list index to the key of the item at that index.
 */
package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.dominio.CapturaVista

class KeyAtIndex(
    private val key: (CapturaVista) -> Any,
    private val items: List<CapturaVista>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
