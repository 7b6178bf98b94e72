package com.brivodex.acoply.campo

/**
 * Llave que quedó sin abrir: [que] indica de qué almacén es y [detalle]
 * explica por qué.
 */
data class LlaveSinAbrir(val que: String, val detalle: String)
