package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.util.redondearJs
import kotlin.math.abs
import kotlin.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * Ubicación GPS con precisión y momento del fix opcionales.
 */
data class Ubicacion(
    val lat: Double,
    val lng: Double,
    /** Precisión declarada por el GPS, en metros. Null si no vino. */
    val precisionM: Double?,
    /** `fix_at`: instante ISO-8601 del fix. */
    val fijadaEn: String?,
    val satelital: Boolean = false,
) {
    /** Bordes inclusivos: 90/180 son válidos. */
    val valida: Boolean
        get() =
            lat.isFinite() && lng.isFinite() &&
                lat in -90.0..90.0 && lng in -180.0..180.0 &&
                (precisionM == null || (precisionM.isFinite() && precisionM >= 0)) &&
                (fijadaEn?.let { runCatching { Instant.parse(it) }.isSuccess } ?: true)

    /** El objeto `geo` del contrato: claves snake_case, sin `fix_at`. */
    fun aGeoDelContrato(): JsonObject = buildJsonObject {
        put("lat", lat)
        put("lng", lng)
        // A null precision leaves the key out rather than writing a JSON null.
        precisionM?.let { put("accuracy_m", it) }
    }

    /** Persistencia local, con `fix_at`. */
    fun aJson(): JsonObject = buildJsonObject {
        put("lat", lat)
        put("lng", lng)
        precisionM?.let { put("accuracy_m", it) }
        fijadaEn?.let { put("fix_at", it) }
    }

    /** Texto para mostrar: lat/lng a 5 decimales y la precisión en metros enteros. */
    fun legible(): String {
        val texto = "${conCincoDecimales(lat)}, ${conCincoDecimales(lng)}"
        return if (precisionM == null) texto else "$texto ±${redondearJs(precisionM).toLong()} m"
    }

    companion object {
        /**
         * [desde] trata como ausentes la clave ausente y la explícita `null`;
         * cualquier otro valor mal formado invalida la ubicación entera.
         */
        fun desde(e: JsonElement?): Ubicacion? {
            val o = e as? JsonObject ?: return null
            val lat = o["lat"].numero() ?: return null
            val lng = o["lng"].numero() ?: return null
            // The `return` inside `let` exits `desde`, so a present but non-numeric `accuracy_m`
            // rejects the whole location instead of dropping only the precision.
            val precision = o["accuracy_m"]?.takeIf { it !is JsonNull }?.let { it.numero() ?: return null }
            // `fix_at` must be a JSON string; a number or object there rejects the location.
            val fijada = o["fix_at"]?.takeIf { it !is JsonNull }?.let {
                (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: return null
            }
            // `satelital` is never read here, so it always takes its default of false.
            return Ubicacion(lat, lng, precision, fijada).takeIf { it.valida }
        }

        /** Solo primitivos no textuales con valor numérico finito. */
        private fun JsonElement?.numero(): Double? =
            (this as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
                ?.takeIf { it.isFinite() }

        /** Formatea con exactamente 5 decimales, sin "-0.00000". */
        private fun conCincoDecimales(x: Double): String {
            // Rounds the magnitude and adds the sign afterwards, so negatives round the same way
            // as positives. For example, 1234568 prints as "12.34568".
            val escalado = redondearJs(abs(x) * 100000).toLong()
            val base = 100000L
            val texto = "${escalado / base}.${(escalado % base).toString().padStart(5, '0')}"
            // Checking `escalado` rather than `x` alone keeps tiny negatives from printing
            // "-0.00000".
            return if (x < 0.0 && escalado != 0L) "-$texto" else texto
        }
    }
}
