/*
 * Tests BaseCifrada.abrir: on first open it creates a database passphrase in the encrypted
 * preferences, and on later opens it reuses that passphrase. It must refuse to open, and must not
 * write a replacement, when the stored passphrase is missing, malformed or cannot be decrypted.
 * The preferences sit on CifradorEnMemoria, an AES/GCM cipher with its own random key per
 * instance. A second instance, built over the same preference file, therefore cannot read what the
 * first one wrote.
 */
package com.brivodex.acoply.campo.datos

import android.app.Application
import com.brivodex.acoply.campo.LlaveIlegible
import com.brivodex.acoply.campo.sesion.Cifrador
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Robolectric no tiene AndroidKeyStore (Llavero): las preferencias se cifran con AES/GCM en memoria. */
internal class CifradorEnMemoria : Cifrador {
    /**
     * Each instance gets a fresh 256-bit key, so two instances can never decrypt each other's
     * output. The undecryptable-key case below depends on this.
     */
    private val llave = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    override fun cifrar(claro: ByteArray): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.ENCRYPT_MODE, llave)
        // The output is the IV the provider generates on init, followed by the ciphertext and its
        // tag. descifrar relies on this layout.
        iv + doFinal(claro)
    }

    override fun descifrar(datos: ByteArray): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").run {
        // Reads the IV back from the first 12 bytes and expects a 128-bit tag. The ciphertext is
        // everything after those 12 bytes.
        init(Cipher.DECRYPT_MODE, llave, GCMParameterSpec(128, datos, 0, 12))
        doFinal(datos, 12, datos.size - 12)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseCifradaTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val cifrador = CifradorEnMemoria()
    private val prefs = PreferenciasCifradas(ctx, "campo_cifrado", cifrador)

    @Test
    fun laPrimeraAperturaCreaLaLlaveYLaSiguienteLaReusa() {
        val driver = BaseCifrada.abrir(ctx, prefs)
        BaseCampo(driver).conjuntoTrabajoQueries.guardar("huertas", "h1", "o1", "h1", "{}", "2025-01-01T00:00:00Z")
        driver.close()
        val llave = prefs.leer(BaseCifrada.CLAVE_FRASE)!!
        // The stored passphrase is 64 lowercase hex digits, which is 32 bytes.
        assertTrue(llave.matches(Regex("[0-9a-f]{64}")))

        val otra = BaseCifrada.abrir(ctx, prefs)
        assertEquals(llave, prefs.leer(BaseCifrada.CLAVE_FRASE))
        assertEquals("h1", BaseCampo(otra).conjuntoTrabajoQueries.una("huertas", "h1").executeAsOne().huerta_id)
        otra.close()
    }

    @Test
    fun sinLlaveLegibleNoAbreNiCreaOtra() {
        // Hay base pero no llave.
        ctx.getDatabasePath("sin_llave.db").apply { parentFile!!.mkdirs() }.writeText("")
        // The database file exists but no passphrase is stored. abrir must throw, and the entry
        // must still read as Ausente afterwards rather than hold a newly created passphrase.
        assertThrows(LlaveIlegible::class.java) { BaseCifrada.abrir(ctx, prefs, "sin_llave.db") }
        assertEquals(LecturaCifrada.Ausente, prefs.lectura(BaseCifrada.CLAVE_FRASE))

        // La llave guardada no tiene la forma de una llave.
        prefs.escribir(BaseCifrada.CLAVE_FRASE, "ABC")
        assertThrows(LlaveIlegible::class.java) { BaseCifrada.abrir(ctx, prefs) }

        // El cofre no la puede descifrar (otra llave del llavero): tampoco se crea una nueva.
        val otroLlavero = PreferenciasCifradas(ctx, "campo_cifrado", CifradorEnMemoria())
        // This uses the same preference file with a different cipher key, so decrypting the stored
        // value fails. detalle carries the exception's simple class name.
        val e = assertThrows(LlaveIlegible::class.java) { BaseCifrada.abrir(ctx, otroLlavero) }
        assertEquals("AEADBadTagException", e.detalle)
        // The failed open leaves the stored value exactly as it was.
        assertEquals("ABC", prefs.leer(BaseCifrada.CLAVE_FRASE))
    }
}
