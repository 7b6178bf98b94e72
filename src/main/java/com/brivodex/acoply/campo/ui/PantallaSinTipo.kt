package com.brivodex.acoply.campo.ui

// Tipo de contenido por defecto de las filas de aplicaciones: siempre null.
object PantallaSinTipo : (Any?) -> Nothing? {
    /**
     * Return type Nothing? lets this fit anywhere a nullable content-type function is expected.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
