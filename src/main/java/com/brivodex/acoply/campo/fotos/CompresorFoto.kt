/*
 * Turns a photo from a file or a content Uri into WebP bytes sized by the preset. Each entry point
 * first reads the EXIF orientation from its own stream. It then gives comprimir a function that
 * reopens the source, because decoding reads it twice: once for bounds only, then a sampled
 * decode. The bitmap is turned, flipped and scaled, encoded, and re-encoded up to two more times
 * at adjusted quality. Both bitmaps are recycled before returning or throwing.
 */
package com.brivodex.acoply.campo.fotos

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File

/** Comprime a WebP una foto tomada fuera de la app. La decodificación va en dos pasos, con
 *  muestreo, para no cargar la foto entera en memoria. La orientación EXIF se lee aparte y
 *  se aplica a mano al enderezar.
 */
class CompresorFoto(private val preset: PoliticaFoto.Preset = PoliticaFoto.EVIDENCIA) {

    /**
     * Thrown when the source cannot be opened or decoded, or when the result stays above
     * PoliticaFoto.MAX_BYTES.
     */
    class FotoIlegible(mensaje: String) : Exception(mensaje)

    /**
     * ancho and alto come from the final bitmap, so a 90 or 270 degree turn swaps them relative to
     * the stored image.
     */
    class FotoLista(val bytes: ByteArray, val mime: String, val ancho: Int, val alto: Int)

    fun desdeArchivo(archivo: File): FotoLista {
        val abrir: () -> java.io.InputStream = { archivo.inputStream() }
        /**
         * Orientation is read from a separate stream because ExifInterface consumes the one it is
         * given.
         */
        val orientacion = archivo.inputStream().use { orientacionDe(it) }
        return comprimir(abrir, orientacion)
    }

    fun desdeUri(resolver: ContentResolver, uri: Uri): FotoLista {
        val abrir: () -> java.io.InputStream = {
            resolver.openInputStream(uri)
                ?: throw FotoIlegible("No se pudo abrir la foto elegida.")
        }
        // Any failure here, including a Uri that will not open, falls back to 1 (normal). An
        // unopenable Uri then throws FotoIlegible at the first open inside comprimir.
        val orientacion = runCatching { abrir().use { orientacionDe(it) } }.getOrDefault(1)
        return comprimir(abrir, orientacion)
    }

    private fun comprimir(abrir: () -> java.io.InputStream, orientacion: Int): FotoLista {
        // Primera pasada: solo medidas, para calcular el muestreo.
        val medida = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        abrir().use { BitmapFactory.decodeStream(it, null, medida) }
        if (medida.outWidth <= 0 || medida.outHeight <= 0) {
            throw FotoIlegible("El archivo no es una foto que el teléfono sepa leer.")
        }
        var muestreo = 1
        // Doubles while halving again would still leave the long side at or above ladoMaximo. For
        // example, 4000 px with ladoMaximo 1600 gives 2 (2000 ≥ 1600), then stops because 1000 <
        // 1600. The decode stays above the limit, and enderezarYEscalar finishes the scaling.
        while (maxOf(medida.outWidth, medida.outHeight) / (muestreo * 2) >= preset.ladoMaximo) {
            muestreo *= 2
        }

        val crudo = abrir().use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = muestreo })
        } ?: throw FotoIlegible("No se pudo leer la foto.")

        val enderezado = enderezarYEscalar(crudo, orientacion)
        try {
            val formato = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                Bitmap.CompressFormat.WEBP_LOSSY else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            var calidad = PoliticaFoto.CALIDAD_INICIAL
            var bytes = codificar(enderezado, formato, calidad)
            // Hasta dos reintentos con la calidad ajustada al objetivo de tamaño.
            for (intento in 1 until 3) {
                // A null from calidadAjustada ends the retries early and keeps the last encoding.
                val ajustada = PoliticaFoto.calidadAjustada(bytes.size, preset.objetivoBytes, calidad) ?: break
                calidad = ajustada
                bytes = codificar(enderezado, formato, calidad)
            }
            // 10 MB
            if (bytes.size > PoliticaFoto.MAX_BYTES) {
                throw FotoIlegible("La foto sigue pesando más de 10 MB después de comprimirla.")
            }
            return FotoLista(bytes, "image/webp", enderezado.width, enderezado.height)
        } finally {
            // crudo is recycled separately only when a new bitmap was created, so the same object
            // is never recycled twice.
            if (enderezado !== crudo) crudo.recycle()
            enderezado.recycle()
        }
    }

    private fun enderezarYEscalar(b: Bitmap, orientacion: Int): Bitmap {
        val matriz = Matrix()
        when (orientacion) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matriz.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matriz.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matriz.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matriz.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matriz.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matriz.postRotate(90f); matriz.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matriz.postRotate(270f); matriz.postScale(-1f, 1f) }
        }
        val (ancho, alto) = PoliticaFoto.escalar(b.width, b.height, preset.ladoMaximo)
        if (ancho != b.width) matriz.postScale(ancho / b.width.toFloat(), alto / b.height.toFloat())
        // With no turn and no scaling needed, the decoded bitmap is returned as is, without a
        // copy.
        if (matriz.isIdentity) return b
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, matriz, true)
    }

    private fun codificar(b: Bitmap, formato: Bitmap.CompressFormat, calidad: Double): ByteArray =
        ByteArrayOutputStream().also { out ->
            @Suppress("DEPRECATION")
            b.compress(formato, (calidad * 100).toInt(), out)
        }.toByteArray()

    /**
     * Any error while parsing EXIF yields ORIENTATION_NORMAL, which leaves the image unturned.
     */
    private fun orientacionDe(entrada: java.io.InputStream): Int =
        runCatching {
            ExifInterface(entrada).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
}
