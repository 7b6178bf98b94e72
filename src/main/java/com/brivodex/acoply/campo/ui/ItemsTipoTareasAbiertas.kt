/*
 * Maps a list position to that item's content type, which may be null.
 */
package com.brivodex.acoply.campo.ui

class ItemsTipoTareasAbiertas(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(indice: Int): Any? = contentType(items[indice])
}
