package com.brivodex.acoply.campo.fotos

import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Los límites y formatos de las fotos que se capturan y se suben. */
object PoliticaFoto {
    const val MAX_INTENTOS = 3

    const val MAX_BYTES = 10 * 1024 * 1024

    /** Calidad de compresión con la que se arranca, y el piso al que se puede bajar. */
    const val CALIDAD_INICIAL = 0.82
    const val CALIDAD_MINIMA = 0.55

    const val PREGUNTA_DESCRIPCION = "¿Qué te llamó la atención?"

    val MIME_ADMITIDOS = listOf("image/jpeg", "image/png", "image/webp", "application/pdf")

    private val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** Un nombre de archivo sin separadores de ruta y con una de las extensiones admitidas. */
    private val NOMBRE = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{0,127}\\.(webp|jpg|jpeg|png|pdf)$")

    /** Una huella SHA-256: 64 dígitos hex, en mayúscula o minúscula. */
    private val HUELLA = Regex("^[0-9a-fA-F]{64}$")

    /** Lado mayor máximo en píxeles y tamaño objetivo en bytes de una imagen comprimida. */
    data class Preset(val ladoMaximo: Int, val objetivoBytes: Int)

    fun esHuella(sha256: String): Boolean = sha256.matches(HUELLA)

    const val BUCKET = "org-evidence"

    val EVIDENCIA = Preset(ladoMaximo = 1600, objetivoBytes = 320 * 1024)
    val DOCUMENTO = Preset(ladoMaximo = 2400, objetivoBytes = 900 * 1024)

    val ETIQUETAS: List<String> =
        listOf("Hoja", "Fruto", "Plaga", "Tronco o rama", "Suelo", "Raíz", "Riego", "Panorámica", "Documento")

    /**
     * La calidad para volver a comprimir cuando el archivo pasa del objetivo,
     * redondeada a dos decimales; `null` si no hace falta o si ya no se puede
     * bajar más.
     */
    fun calidadAjustada(bytes: Int, objetivo: Int, calidad: Double): Double? {
        if (bytes <= objetivo) return null
        // Baja al menos 0,05, o más según la raíz de cuánto se pasó, sin
        // quedar por debajo de la calidad mínima.
        val sugerida = calidad - 0.05
        // Example: at 640 KiB against a 320 KiB target at 0.82, sqrt(2) ≈ 1.414 gives 0.58. The
        // 0.05 step would give 0.77, so the smaller 0.58 wins. It is above the 0.55 floor, so the
        // result is 0.58.
        val porBytes = calidad / sqrt(bytes.toDouble() / objetivo)
        val siguiente = maxOf(CALIDAD_MINIMA, minOf(sugerida, porBytes))
        // Once the quality is already at or below CALIDAD_MINIMA, the floor cannot lower it, so
        // this returns null and no further retry happens.
        if (siguiente >= calidad) return null
        return (siguiente * 100).roundToInt() / 100.0
    }

    /** Escala solo hacia abajo: una imagen que ya entra en el cuadro no se agranda. */
    fun escalar(ancho: Int, alto: Int, ladoMaximo: Int): Pair<Int, Int> {
        val mayor = maxOf(ancho, alto)
        if (mayor <= ladoMaximo) return ancho to alto
        val factor = ladoMaximo.toDouble() / mayor
        // Both sides use the same factor, so the aspect ratio is kept. For example, 4000×3000 with
        // a limit of 1600 gives a factor of 0.4 and a result of 1600×1200.
        return (ancho * factor).roundToInt() to (alto * factor).roundToInt()
    }

    fun extensionDeMime(mime: String): String = when (mime) {
        "image/jpeg" -> "jpg"
        "image/webp" -> "webp"
        "application/pdf" -> "pdf"
        "image/png" -> "png"
        else -> "bin"
    }

    /** La ruta relativa de la foto dentro de la carpeta de su visita. */
    fun ruta(visitaId: String, fotoId: String, mime: String): String =
        "visitas/$visitaId/$fotoId.${extensionDeMime(mime)}"

    /** El nombre del objeto en el bucket: la ruta bajo la carpeta de la organización. */
    fun objeto(orgId: String, ruta: String): String = "$orgId/${ruta.trimStart('/')}"

    /**
     * ¿Es [ruta] una foto dentro de la carpeta de esta visita, con un nombre
     * de formato válido? El id de la visita tiene que ser un UUID.
     */
    fun esRutaDeFotoDeVisita(visitaId: String, ruta: String): Boolean {
        // The pattern only admits lowercase hex, so an id written in uppercase is rejected.
        if (!UUID.matches(visitaId)) return false
        val prefijo = "visitas/$visitaId/"
        // NOMBRE admits no '/', so a path with a subfolder under the visit folder is rejected.
        return ruta.startsWith(prefijo) && NOMBRE.matches(ruta.substring(prefijo.length))
    }
}
