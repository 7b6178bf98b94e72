package com.brivodex.acoply.campo.ui

/** Tipo de contenido del item en la posición dada. */
class TipoDeItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as ClaveDeItem; the resulting content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
