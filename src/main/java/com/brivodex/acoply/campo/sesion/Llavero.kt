/*
 * Encrypts and decrypts byte arrays with an AES-256 GCM key kept in the Android Keystore under the
 * given alias. The key is resolved lazily on the first cifrar or descifrar call, either found by
 * alias or generated if crearSiFalta allows it. cifrar prepends the IV and a one-byte IV length to
 * its output, and descifrar reads that length back to split the IV from the ciphertext.
 */
package com.brivodex.acoply.campo.sesion

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Cifrador con la llave AES-256/GCM en el Keystore de Android.
 *
 * La primera operación obtiene o genera la llave.
 *
 * Formato del cifrado: `[1 byte: largo del IV][IV][cifrado GCM]`.
 */
class Llavero(
    private val alias: String = AliasDelLlavero.INICIAL,
    private val crearSiFalta: Boolean = true
) : Cifrador {

    /**
     * If the key is missing and crearSiFalta is false, the exception is thrown on the first cifrar
     * or descifrar call, not in the constructor.
     */
    private val llave: SecretKey by lazy { obtenerOCrear() }

    override fun cifrar(claro: ByteArray): ByteArray {
        val motor = Cipher.getInstance(TRANSFORMACION)
        motor.init(Cipher.ENCRYPT_MODE, llave)
        // No IV is passed in, so the provider picks one, and it must be stored with the output.
        val iv = motor.iv
        val cifrado = motor.doFinal(claro)
        // For example, a 12-byte IV and 5 plain bytes give 1 + 12 + 5 + 16 bytes of GCM tag, or 34
        // bytes in all.
        return byteArrayOf(iv.size.toByte()) + iv + cifrado
    }

    override fun descifrar(datos: ByteArray): ByteArray {
        // With a length byte of 12, bytes 1 to 12 are the IV and the rest is the ciphertext plus
        // the tag.
        val largoIv = datos[0].toInt()
        val iv = datos.copyOfRange(1, 1 + largoIv)
        val cifrado = datos.copyOfRange(1 + largoIv, datos.size)
        val motor = Cipher.getInstance(TRANSFORMACION)
        // The 128 is the tag length in bits and must match the length used when encrypting.
        motor.init(Cipher.DECRYPT_MODE, llave, GCMParameterSpec(128, iv))
        return motor.doFinal(cifrado)
    }

    @Synchronized
    private fun obtenerOCrear(): SecretKey {
        val storeAndroid = KeyStore.getInstance(PROVEEDOR).apply { load(null) }
        if (storeAndroid.containsAlias(alias)) {
            return storeAndroid.getKey(alias, null) as? SecretKey
                ?: throw KeyStoreException("El Keystore no entregó la llave $alias")
        }
        // Sin permiso para crear, una llave ausente es un error.
        if (!crearSiFalta) throw KeyStoreException("El Keystore no tiene la llave $alias")
        val generador = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVEEDOR)
        generador.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generador.generateKey()
    }

    companion object {
        private const val TRANSFORMACION = "AES/GCM/NoPadding"
        private const val PROVEEDOR = "AndroidKeyStore"

        /**
         * Si [alias] existe en el Keystore; false si no se puede consultar.
         */
        fun existe(alias: String): Boolean = try {
            // Any failure to open or query the Keystore gives false instead of throwing.
            KeyStore.getInstance(PROVEEDOR).apply { load(null) }.containsAlias(alias)
        } catch (_: Throwable) {
            false
        }
    }
}
