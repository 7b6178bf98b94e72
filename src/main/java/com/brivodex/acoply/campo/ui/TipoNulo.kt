package com.brivodex.acoply.campo.ui

/** Tipo de contenido por defecto de `items(...)`: siempre nulo. */
object TipoNulo : (Any?) -> Nothing? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
