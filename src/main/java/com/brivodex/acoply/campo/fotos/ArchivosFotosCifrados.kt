package com.brivodex.acoply.campo.fotos

import android.content.Context

import com.brivodex.acoply.campo.LlaveIlegible
import com.brivodex.acoply.campo.datos.DecisionDeLlave
import com.brivodex.acoply.campo.datos.decidirLlave
import com.brivodex.acoply.campo.datos.leerConReintentos
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import com.brivodex.acoply.campo.util.bytesAleatorios

import java.io.File

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Las fotos del teléfono, cada una cifrada en su archivo dentro de `filesDir/[carpeta]`. La llave
 * hexadecimal se guarda en [PreferenciasCifradas] bajo `llave_fotos_hex`, igual que la de
 * `BaseCifrada`: se crea la primera vez y se aparta junto con la carpeta.
 *
 * Formato de cada archivo (AES-256/GCM): `[1 byte: largo del IV][IV][cifrado GCM]`.
 */
class ArchivosFotosCifrados(
    private val context: Context,
    private val prefs: PreferenciasCifradas,
    private val carpeta: String = "fotos",
) {
    private val dir: File
        get() = File(context.filesDir, carpeta).apply { mkdirs() }

    /** La llave ya leída o creada; se olvida al apartar. */
    private var llave: String? = null

    @Synchronized
    private fun llave(): String = llave ?: run {
        // Same policy as the database: a key is created only while the folder holds no photo.
        val lectura = leerConReintentos(dormir = Thread::sleep) { prefs.lectura(CLAVE) }
        when (val decision = decidirLlave(lectura, listar("").isNotEmpty())) {
            is DecisionDeLlave.NoAbrir ->
                throw LlaveIlegible(LlaveIlegible.FOTOS, decision.detalle, decision.causa)
            is DecisionDeLlave.Usar -> decision.hex
            DecisionDeLlave.Crear -> bytesAleatorios(32)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                .also { prefs.crear(CLAVE, it) }
        }
    }.also { llave = it }

    /** Guarda [bytes] cifrados como [nombre]; primero en un `.tmp`, para no dejar uno a medias. */
    fun guardar(nombre: String, bytes: ByteArray) {
        val temporal = File(dir, "$nombre.tmp")
        temporal.writeBytes(cifrar(bytes, llave()))
        check(temporal.renameTo(File(dir, nombre))) { "No se pudo guardar la foto" }
    }

    /** Los bytes en claro; `null` si no está o no se descifra. */
    fun leer(nombre: String): ByteArray? {
        val archivo = File(dir, nombre)
        if (!archivo.isFile) return null
        return descifrar(archivo.readBytes(), llave())
    }

    fun borrar(nombre: String) {
        File(dir, nombre).delete()
    }

    /** Los nombres que empiezan con [prefijo], sin los `.tmp` de un guardado a medias. */
    fun listar(prefijo: String): List<String> =
        dir.list().orEmpty().filter { it.startsWith(prefijo) && !it.endsWith(".tmp") }

    fun renombrar(de: String, a: String) {
        check(File(dir, de).renameTo(File(dir, a))) { "No se pudo renombrar la foto" }
    }

    fun existe(nombre: String): Boolean = File(dir, nombre).isFile

    /**
     * Aparta la carpeta y su llave bajo [sello] (`fotos.apartada-<sello>`,
     * `llave_fotos_hex.apartada-<sello>`), como `BaseCifrada.apartar`. Si apartar la llave falla,
     * la carpeta vuelve a su lugar y la excepción se relanza.
     */
    @Synchronized
    fun apartar(sello: String) {
        val origen = File(context.filesDir, carpeta)
        val destino = carpetaApartada(context, carpeta, sello)
        val movida = origen.exists()
        if (movida) check(origen.renameTo(destino)) { "No se pudo apartar la carpeta de fotos" }
        try {
            prefs.apartar(CLAVE, sello)
        } catch (causa: Exception) {
            if (movida) destino.renameTo(origen)
            throw causa
        }
        llave = null
    }

    companion object {
        const val CLAVE = "llave_fotos_hex"

        private const val TRANSFORMACION = "AES/GCM/NoPadding"

        /** La carpeta donde quedan las fotos apartadas bajo [sello]. */
        fun carpetaApartada(context: Context, carpeta: String, sello: String): File =
            File(context.filesDir, "$carpeta.apartada-$sello")

        /** Descifra el contenido de un archivo con la llave dada; `null` si no se puede. */
        fun descifrar(bytes: ByteArray, llaveHex: String): ByteArray? = runCatching {
            val largoIv = bytes[0].toInt()
            val motor = Cipher.getInstance(TRANSFORMACION)
            motor.init(Cipher.DECRYPT_MODE, llaveDe(llaveHex), GCMParameterSpec(128, bytes, 1, largoIv))
            motor.doFinal(bytes, 1 + largoIv, bytes.size - 1 - largoIv)
        }.getOrNull()

        private fun cifrar(claro: ByteArray, llaveHex: String): ByteArray {
            val motor = Cipher.getInstance(TRANSFORMACION)
            motor.init(Cipher.ENCRYPT_MODE, llaveDe(llaveHex))
            val iv = motor.iv
            return byteArrayOf(iv.size.toByte()) + iv + motor.doFinal(claro)
        }

        private fun llaveDe(hex: String) =
            SecretKeySpec(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "AES")
    }
}
