/*
 * Item-to-key function that returns null for every item it is given.
 */
package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.dominio.CapturaVista

internal object NullItemKey : (CapturaVista) -> Any? {
    override fun invoke(item: CapturaVista) = null
}
