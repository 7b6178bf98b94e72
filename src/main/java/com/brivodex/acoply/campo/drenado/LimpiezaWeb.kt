package com.brivodex.acoply.campo.drenado

/**
 * Limpieza del almacenamiento WEB del WebView (cookies, caches y
 * almacenamiento local).
 */
interface LimpiezaWeb {
    /**
     * Limpia el almacenamiento WEB del WebView y avisa al terminar.
     */
    fun limpiar(alTerminar: () -> Unit)
}
