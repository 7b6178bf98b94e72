// Sustituto del Android Keystore del teléfono (proveedor JCA "AndroidKeyStore") para correr la app con Robolectric.
package com.brivodex.acoply.anfitrion

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Las llaves viven en memoria mientras vive el proceso, como en el teléfono viven mientras no se
 * borre la app. [instalar] registra el proveedor una vez; [olvidar] borra una llave, como cuando el
 * teléfono la pierde.
 */
object AlmacenDeLlavesAndroid {
    private val llaves = ConcurrentHashMap<String, SecretKey>()

    fun instalar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Proveedor())
    }

    fun olvidar(alias: String) {
        llaves.remove(alias)
    }

    class Proveedor : Provider("AndroidKeyStore", "1.0", "Sustituto del Android Keystore") {
        init {
            put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
            put("KeyGenerator.AES", Generador::class.java.name)
        }
    }

    class Almacen : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String): Boolean = llaves.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = llaves[alias]
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(llaves.keys.toList())
        override fun engineSize(): Int = llaves.size
        override fun engineDeleteEntry(alias: String) = olvidar(alias)
        override fun engineIsKeyEntry(alias: String): Boolean = llaves.containsKey(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            llaves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCreationDate(alias: String): Date? = null
    }

    /** Genera la llave AES con el tamaño pedido y la guarda bajo el alias de su [KeyGenParameterSpec]. */
    class Generador : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "Falta el KeyGenParameterSpec" }
            // The stub makes an ordinary SunJCE AES key, whose bytes getEncoded can return; a real
            // Android Keystore key never exposes its material. The stub takes only keySize and
            // keystoreAlias from the spec, so its purposes, block modes and authentication rules
            // are not enforced as they are on a phone.
            val llave = KeyGenerator.getInstance("AES", "SunJCE").apply { init(s.keySize) }.generateKey()
            llaves[s.keystoreAlias] = llave
            return llave
        }
    }
}
