package com.brivodex.acoply.campo

/**
 * La llave no se pudo leer. [que] indica de qué almacén es ([BASE] / [FOTOS])
 * y [detalle] explica el fallo.
 */
class LlaveIlegible(
    val que: String,
    val detalle: String,
    causa: Throwable? = null,
) : Exception("No se pudo leer la llave de $que: $detalle", causa) {

    companion object {
        const val BASE = "base"
        const val FOTOS = "fotos"
    }
}
