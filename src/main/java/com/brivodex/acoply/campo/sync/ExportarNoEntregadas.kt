package com.brivodex.acoply.campo.sync

import android.content.Context
import com.brivodex.acoply.campo.Contenedor
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Arma el ZIP de respaldo de las capturas no entregadas (JSON + fotos) en una
 * carpeta del caché de la app.
 *
 * Cada ZIP se borra pasados [VIDA_MAXIMA_MS]; [limpiarVencidos] borra los que ya
 * vencieron.
 */
object ExportarNoEntregadas {

    private const val CARPETA = "compartir" // subcarpeta del caché de la app

    /** Vida del ZIP en el caché ([limpiarVencidos]): pasada, se borra. */
    const val VIDA_MAXIMA_MS: Long = 15L * 60 * 1000

    /** Carpeta del ZIP bajo el caché de la app. */
    fun carpeta(contexto: Context): File = File(contexto.cacheDir, CARPETA)

    /** Borra todos los archivos de la carpeta, uno por uno. */
    fun limpiar(contexto: Context) {
        // listFiles() gives null when the folder does not exist, so orEmpty() makes this a no-op
        // then.
        carpeta(contexto).listFiles().orEmpty().forEach { it.delete() }
    }

    /**
     * Borra SOLO los vencidos de la carpeta.
     * [ahoraMs] es el instante contra el que se mide la edad de cada archivo.
     */
    fun limpiarVencidos(contexto: Context, ahoraMs: Long = System.currentTimeMillis()) {
        // A file exactly 900,000 ms old already counts as expired, since the check is >=.
        carpeta(contexto).listFiles().orEmpty()
            .filter { ahoraMs - it.lastModified() >= VIDA_MAXIMA_MS }
            .forEach { it.delete() }
    }

    /**
     * Escribe el ZIP (JSON + fotos) y programa su borrado a los [VIDA_MAXIMA_MS]
     * desde este instante.
     */
    @Throws(IOException::class)
    fun zip(c: Contenedor, contexto: Context, usuario: String, version: String): File {
        // Limpia los vencidos antes de escribir.
        limpiarVencidos(contexto)

        val dir = carpeta(contexto).apply { mkdirs() }
        val json = c.noEntregadas.exportar(usuario, version)
        val stamp = System.currentTimeMillis()
        // The 8 UUID characters keep two exports made in the same millisecond from getting the
        // same name.
        val uuid = UUID.randomUUID().toString().take(8)
        val archivo = File(dir, "acoply-capturas-no-entregadas-$stamp-$uuid.zip")
        val noLegibles = mutableListOf<String>()
        // ZipOutputStream rejects a repeated entry name with a ZipException, which leaves zip() as
        // an IOException.
        ZipOutputStream(BufferedOutputStream(archivo.outputStream())).use { z ->
            z.putNextEntry(ZipEntry("capturas-no-entregadas.json"))
            z.write(json.toByteArray())
            z.closeEntry()
            c.noEntregadas.grupos(usuario).forEach { g ->
                g.fotos.forEach { f ->
                    val key = (f["archivo"] as? JsonPrimitive)?.contentOrNull ?: return@forEach
                    // "en_zip" wins; otherwise the path comes from foto_id, or from the key if
                    // that is missing too.
                    val ruta = (f["en_zip"] as? JsonPrimitive)?.contentOrNull
                        ?: CapturasNoEntregadas.rutaEnZip(
                            (f["foto_id"] as? JsonPrimitive)?.contentOrNull ?: key,
                            null,
                        )
                    // A thrown read error and a null result are both treated as unreadable.
                    val data = runCatching { c.archivosFotos.leer(key) }.getOrNull()
                    if (data == null) {
                        // No pararse por una foto ilegible: el ZIP sale con el resto
                        // y el fallo queda declarado DENTRO, no como un hueco mudo.
                        noLegibles += ruta
                        return@forEach
                    }
                    z.putNextEntry(ZipEntry(ruta))
                    z.write(data)
                    z.closeEntry()
                }
            }
            // This entry exists only when some photo failed, so its absence means every listed
            // photo was read.
            if (noLegibles.isNotEmpty()) {
                z.putNextEntry(ZipEntry("fotos-no-legibles.txt"))
                z.write(
                    ("No se pudieron leer (siguen en el teléfono):\n" +
                        noLegibles.joinToString("\n")).toByteArray(),
                )
                z.closeEntry()
            }
        }
        // Borra el ZIP pasados VIDA_MAXIMA_MS, dentro del alcance de la app.
        c.alcanceApp.launch {
            delay(VIDA_MAXIMA_MS)
            archivo.delete()
        }
        return archivo
    }
}
