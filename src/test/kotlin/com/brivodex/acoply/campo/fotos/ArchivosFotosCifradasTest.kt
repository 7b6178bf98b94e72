/*
 * Tests ArchivosFotosCifrados, which encrypts photo files under the app's files directory with one
 * key held in PreferenciasCifradas under CLAVE. A later instance reuses the stored key. `apartar`
 * moves the files and their key aside under a tag and clears the active key, so the next save
 * creates a new one. When the stored key cannot be decrypted, or files exist but the key is gone,
 * LlaveIlegible is thrown instead of a new key being made.
 */
package com.brivodex.acoply.campo.fotos

import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.LlaveIlegible
import com.brivodex.acoply.campo.sesion.Llavero
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import android.app.Application
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArchivosFotosCifradasTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * This runs before `prefs` is built because property initializers run in declaration order,
     * and Llavero needs the keystore installed.
     */
    init {
        AlmacenDeLlavesAndroid.instalar()
    }
    private val prefs = PreferenciasCifradas(ctx, "campo_cifrado", Llavero())
    private val foto = "foto de prueba".encodeToByteArray()

    @Test
    fun guardaCifradoConUnaSolaLlaveYLoApartaConElla() {
        ArchivosFotosCifrados(ctx, prefs).guardar("sellada__a", foto)
        val llave = prefs.leer(ArchivosFotosCifrados.CLAVE)!!
        // An unfinished .tmp file sits alongside the sealed photo to show that listing ignores it.
        File(ctx.filesDir, "fotos/sellada__b.tmp").writeText("a medias")

        // Otra instancia (otro arranque) usa la misma llave y lee lo guardado.
        val archivos = ArchivosFotosCifrados(ctx, prefs)
        archivos.guardar("huerfana__c", foto)
        // The second instance saved without replacing the key.
        assertEquals(llave, prefs.leer(ArchivosFotosCifrados.CLAVE))
        assertArrayEquals(foto, archivos.leer("sellada__a"))
        // The bytes on disk differ from the photo, so it is stored encrypted.
        assertFalse(File(ctx.filesDir, "fotos/sellada__a").readBytes().contentEquals(foto))
        // The listing matches only names with the prefix and skips the .tmp leftover.
        assertEquals(listOf("sellada__a"), archivos.listar("sellada__"))
        assertNull(archivos.leer("no_esta"))

        archivos.apartar("s1")
        assertFalse(archivos.existe("sellada__a"))
        // Setting files aside also removes the active key.
        assertNull(prefs.leer(ArchivosFotosCifrados.CLAVE))
        val apartada = File(ArchivosFotosCifrados.carpetaApartada(ctx, "fotos", "s1"), "sellada__a")
        // The set-aside key is stored under a name derived from the tag and still decrypts the
        // moved file.
        assertArrayEquals(foto, ArchivosFotosCifrados.descifrar(apartada.readBytes(), prefs.leer("llave_fotos_hex.apartada-s1")!!))
        assertNull(ArchivosFotosCifrados.descifrar(apartada.readBytes(), "0".repeat(64)))

        // Tras apartar, la carpeta vacía estrena otra llave.
        archivos.guardar("sellada__d", foto)
        // After the files are set aside, the folder is empty, so saving again creates a different
        // key.
        assertNotEquals(llave, prefs.leer(ArchivosFotosCifrados.CLAVE))
    }

    @Test
    fun sinLlaveLegibleNoSeCreaOtraYSeLanzaLlaveIlegible() {
        ArchivosFotosCifrados(ctx, prefs).guardar("sellada__a", foto)

        // El Keystore perdió su llave: la de las fotos ya no se descifra.
        AlmacenDeLlavesAndroid.olvidar("acoply_campo_v1")
        val otroArranque = PreferenciasCifradas(ctx, "campo_cifrado", Llavero())
        val ilegible = assertThrows(LlaveIlegible::class.java) { ArchivosFotosCifrados(ctx, otroArranque).leer("sellada__a") }
        // The exception identifies the photo key as the one that could not be read.
        assertEquals(LlaveIlegible.FOTOS, ilegible.que)

        // Hay fotos pero ya no hay llave: tampoco se crea una nueva.
        otroArranque.borrar(ArchivosFotosCifrados.CLAVE)
        // With the key deleted but photos still on disk, saving refuses rather than creating a new
        // key, and no key is written.
        assertThrows(LlaveIlegible::class.java) { ArchivosFotosCifrados(ctx, otroArranque).guardar("sellada__b", foto) }
        assertFalse(ArchivosFotosCifrados.CLAVE in otroArranque.claves())
    }
}
