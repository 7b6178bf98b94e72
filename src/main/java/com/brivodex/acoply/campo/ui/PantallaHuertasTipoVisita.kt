/*
 * Turns a list index into the content type contentType gives that item.
 */
package com.brivodex.acoply.campo.ui

class PantallaHuertasTipoVisita<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
