/*
 * Provides random bytes from one shared SecureRandom, and SHA-256 digests through the JDK.
 */
package com.brivodex.acoply.campo.util

import java.security.MessageDigest
import java.security.SecureRandom

private val azar = SecureRandom()

fun bytesAleatorios(n: Int): ByteArray = ByteArray(n).also(azar::nextBytes)

fun sha256(datos: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(datos)
