/*
 * Maps a list index to its item's content type by looking the item up in items.
 */
package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.dominio.CapturaVista

class ContentTypeAtIndex(
    private val contentType: (CapturaVista) -> Any?,
    private val items: List<CapturaVista>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
