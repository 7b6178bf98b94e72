package com.brivodex.acoply.campo.ui

// Tipo de contenido por omisión de items(): ninguno.
object PantallaHuertaSinTipo : (Any?) -> Nothing? {
    /**
     * Ignores its argument; the Nothing? return type permits only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
