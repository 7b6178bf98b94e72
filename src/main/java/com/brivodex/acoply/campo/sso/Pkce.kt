package com.brivodex.acoply.campo.sso

import com.brivodex.acoply.campo.util.Base64Url
import com.brivodex.acoply.campo.util.bytesAleatorios
import com.brivodex.acoply.campo.util.sha256

/**
 * Generación de verifier/state y cálculo del reto S256 (RFC 7636).
 */
object Pkce {
    /** Verifier PKCE: 32 bytes aleatorios en Base64url. */
    fun nuevoVerifier(): String = Base64Url.codificar(bytesAleatorios(32))

    /** State CSRF: 16 bytes aleatorios en Base64url. */
    fun nuevoState(): String = Base64Url.codificar(bytesAleatorios(16))

    /** Reto = `BASE64URL(SHA-256(verifier))`. */
    fun retoS256(verifier: String): String =
        Base64Url.codificar(sha256(verifier.encodeToByteArray()))
}
