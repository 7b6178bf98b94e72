/*
 * Returns null for every value, whatever is passed in.
 */
package com.brivodex.acoply.campo.ui

object ItemsTipoNuloCerradas : (Any?) -> Nothing? {
    override fun invoke(valor: Any?): Nothing? = null
}
