/*
 * Declares a byte-array cipher pair in which descifrar takes what cifrar produced and returns the
 * original bytes.
 */
package com.brivodex.acoply.campo.sesion

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Abstracción del cifrado en reposo de la sesión.
 */
interface Cifrador {
    fun cifrar(claro: ByteArray): ByteArray

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun descifrar(datos: ByteArray): ByteArray
}
