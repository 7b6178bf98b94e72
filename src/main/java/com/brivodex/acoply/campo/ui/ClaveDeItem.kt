package com.brivodex.acoply.campo.ui

/** Clave del item en la posición dada, calculada con la función de clave. */
class ClaveDeItem(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must lie within items; the key function receives the item, not its index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
