package com.brivodex.acoply.campo.fotos

import com.brivodex.acoply.campo.LlaveIlegible
import com.brivodex.acoply.campo.datos.CifradorEnMemoria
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
    private val prefs = PreferenciasCifradas(ctx, "campo_cifrado", CifradorEnMemoria())
    private val foto = "foto de prueba".encodeToByteArray()

    @Test
    fun guardaCifradoConUnaSolaLlaveYLoApartaConElla() {
        ArchivosFotosCifrados(ctx, prefs).guardar("sellada__a", foto)
        val llave = prefs.leer(ArchivosFotosCifrados.CLAVE)!!
        File(ctx.filesDir, "fotos/sellada__b.tmp").writeText("a medias")

        // Otra instancia (otro arranque) usa la misma llave y lee lo guardado.
        val archivos = ArchivosFotosCifrados(ctx, prefs)
        archivos.guardar("huerfana__c", foto)
        assertEquals(llave, prefs.leer(ArchivosFotosCifrados.CLAVE))
        assertArrayEquals(foto, archivos.leer("sellada__a"))
        assertFalse(File(ctx.filesDir, "fotos/sellada__a").readBytes().contentEquals(foto))
        assertEquals(listOf("sellada__a"), archivos.listar("sellada__"))
        assertNull(archivos.leer("no_esta"))

        archivos.apartar("s1")
        assertFalse(archivos.existe("sellada__a"))
        assertNull(prefs.leer(ArchivosFotosCifrados.CLAVE))
        val apartada = File(ArchivosFotosCifrados.carpetaApartada(ctx, "fotos", "s1"), "sellada__a")
        assertArrayEquals(foto, ArchivosFotosCifrados.descifrar(apartada.readBytes(), prefs.leer("llave_fotos_hex.apartada-s1")!!))
        assertNull(ArchivosFotosCifrados.descifrar(apartada.readBytes(), "0".repeat(64)))

        // Tras apartar, la carpeta vacía estrena otra llave.
        archivos.guardar("sellada__d", foto)
        assertNotEquals(llave, prefs.leer(ArchivosFotosCifrados.CLAVE))
    }

    @Test
    fun sinLlaveLegibleNoSeCreaOtraYSeLanzaLlaveIlegible() {
        ArchivosFotosCifrados(ctx, prefs).guardar("sellada__a", foto)

        // La llave guardada no se descifra con el cifrador de ahora.
        val otroLlavero = PreferenciasCifradas(ctx, "campo_cifrado", CifradorEnMemoria())
        val ilegible = assertThrows(LlaveIlegible::class.java) { ArchivosFotosCifrados(ctx, otroLlavero).leer("sellada__a") }
        assertEquals(LlaveIlegible.FOTOS, ilegible.que)

        // Hay fotos pero ya no hay llave: tampoco se crea una nueva.
        prefs.borrar(ArchivosFotosCifrados.CLAVE)
        assertThrows(LlaveIlegible::class.java) { ArchivosFotosCifrados(ctx, prefs).guardar("sellada__b", foto) }
        assertNull(prefs.leer(ArchivosFotosCifrados.CLAVE))
    }
}
