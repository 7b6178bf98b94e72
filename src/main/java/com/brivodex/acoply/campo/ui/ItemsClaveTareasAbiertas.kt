/*
 * Turns a list position into the key of that item.
 */
package com.brivodex.acoply.campo.ui

class ItemsClaveTareasAbiertas(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(indice: Int): Any = key(items[indice])
}
