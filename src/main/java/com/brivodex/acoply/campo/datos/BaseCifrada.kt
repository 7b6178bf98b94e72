package com.brivodex.acoply.campo.datos

import android.content.Context

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.brivodex.acoply.campo.LlaveIlegible
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import com.brivodex.acoply.campo.util.bytesAleatorios

import java.io.File

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Abre la base local [BaseCampo] cifrada con SQLCipher; la llave
 * hexadecimal se guarda en [PreferenciasCifradas].
 */
object BaseCifrada {
    const val NOMBRE = "campo.db"

    // Archivos que acompañan a la base y se apartan junto con ella.
    val COMPANEROS = listOf("-wal", "-shm", "-journal")
    const val CLAVE_FRASE = "llave_base_hex"

    fun abrir(
        context: Context,
        prefs: PreferenciasCifradas,
        nombre: String = NOMBRE,
    ): SqlDriver {
        // The native SQLCipher library has to be loaded before the factory opens the database.
        System.loadLibrary("sqlcipher")
        val frase = frase(context, prefs, nombre)
        // SQLCipher reads the x'…' form as a raw hex key, so no passphrase derivation runs.
        return AndroidSqliteDriver(
            schema = BaseCampo.schema,
            context = context,
            name = nombre,
            factory = SupportOpenHelperFactory(("x'" + frase + "'").encodeToByteArray()),
        )
    }

    /**
     * Abre la base [nombre] con la llave hexadecimal dada.
     */
    fun abrirConLlave(
        context: Context,
        nombre: String,
        llaveHex: String,
    ): SqlDriver {
        System.loadLibrary("sqlcipher")
        return AndroidSqliteDriver(
            schema = BaseCampo.schema,
            context = context,
            name = nombre,
            factory = SupportOpenHelperFactory(("x'" + llaveHex + "'").encodeToByteArray()),
        )
    }

    private fun frase(
        context: Context,
        prefs: PreferenciasCifradas,
        nombre: String,
    ): String {
        // Whether the file already exists, together with the stored key, decides between using,
        // creating or refusing a key.
        val hayArchivo = context.getDatabasePath(nombre).exists()
        val lectura = leerConReintentos(dormir = Thread::sleep) { prefs.lectura(CLAVE_FRASE) }
        return when (val llave = decidirLlave(lectura, hayArchivo)) {
            is DecisionDeLlave.NoAbrir ->
                throw LlaveIlegible("base", llave.detalle, llave.causa)
            is DecisionDeLlave.Usar -> llave.hex
            // A key is only created here. 32 bytes give 64 hex characters. Adding 0x100 keeps the
            // leading zero: 0x0a becomes "10a", then "0a".
            DecisionDeLlave.Crear -> {
                // 32 bytes aleatorios en hexadecimal de dos dígitos cada uno
                val hex = bytesAleatorios(32).joinToString("") {
                    ((it.toInt() and 0xff) + 0x100).toString(16).substring(1)
                }
                // The key is stored before it is returned, so the database created with it can be
                // opened again.
                prefs.crear(CLAVE_FRASE, hex)
                hex
            }
        }
    }

    /**
     * Aparta la base [nombre], sus archivos compañeros y su llave bajo
     * el sufijo de [sello]. Si un paso falla, los movimientos ya hechos
     * se deshacen y la excepción se relanza; si no, las reversiones se
     * suman a [deshacer]. Devuelve los archivos movidos.
     */
    fun apartar(
        context: Context,
        prefs: PreferenciasCifradas,
        sello: String,
        nombre: String = NOMBRE,
        deshacer: MutableList<() -> Unit> = mutableListOf(),
    ): List<File> {
        val movidos = mutableListOf<File>()
        val reversiones = mutableListOf<() -> Unit>()
        try {
            // The empty suffix moves the main file first. Companion files that are absent are
            // skipped.
            for (sufijo in listOf("") + COMPANEROS) {
                val origen = context.getDatabasePath(nombre + sufijo)
                if (!origen.exists()) continue
                val destino = context.getDatabasePath(nombre + ".apartada-" + sello + sufijo)
                // renameTo returns false instead of throwing, so check turns a failed move into an
                // exception that triggers the rollback.
                check(origen.renameTo(destino)) { "No se pudo apartar ${origen.name}" }
                movidos.add(destino)
                reversiones.add {
                    check(destino.renameTo(origen)) { "No se pudo devolver ${origen.name}" }
                }
            }
            prefs.apartar(CLAVE_FRASE, sello)
            reversiones.add { prefs.desapartar(CLAVE_FRASE, sello) }
        } catch (causa: Exception) {
            revertir(reversiones, causa)
            throw causa
        }
        // The caller gets these reversions only on success. On failure they have already run.
        deshacer.addAll(reversiones)
        return movidos
    }

    /**
     * Ejecuta las reversiones en orden inverso; cada fallo se suma como
     * excepción suprimida a [causa] y la secuencia sigue.
     */
    fun revertir(
        pasos: List<() -> Unit>,
        causa: Exception,
    ) {
        for (paso in pasos.asReversed()) {
            try {
                paso()
            } catch (fracaso: Throwable) {
                causa.addSuppressed(fracaso)
            }
        }
    }
}
