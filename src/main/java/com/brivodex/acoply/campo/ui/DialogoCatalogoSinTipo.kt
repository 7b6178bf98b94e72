package com.brivodex.acoply.campo.ui

// Tipo de contenido por defecto de las filas del catálogo: siempre null.
object DialogoCatalogoSinTipo : (Any?) -> Nothing? {
    /**
     * Return type Nothing? lets this fit anywhere a nullable content-type function is expected.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
