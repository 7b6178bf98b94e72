/*
 * Converts bytes to and from URL-safe Base64 text that carries no '=' padding.
 */
package com.brivodex.acoply.campo.util

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Codificación Base64 URL-safe.
 */
@OptIn(ExperimentalEncodingApi::class)
object Base64Url {
    fun codificar(bytes: ByteArray): String =
        Base64.UrlSafe.encode(bytes).trimEnd('=')

    /** Decodifica tolerando que falte el relleno. */
    fun decodificar(texto: String): ByteArray {
        // Length 6 needs (4 - 6 % 4) % 4 = 2 '=' characters. The outer % 4 makes a length that is
        // already a multiple of four add none.
        val relleno = (4 - texto.length % 4) % 4
        return Base64.UrlSafe.decode(texto + "=".repeat(relleno))
    }
}
