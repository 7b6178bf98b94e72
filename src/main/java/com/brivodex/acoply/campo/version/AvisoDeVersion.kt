package com.brivodex.acoply.campo.version

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.time.Instant

/**
 * Aviso de versión nueva desde el teléfono.
 *
 * Intérprete permisivo: cada campo del manifiesto se valida por separado y
 * cualquier anomalía lleva a "sin aviso".
 */
object AvisoDeVersion {
    /**
     * Malformed text throws SerializationException, a subclass of IllegalArgumentException. Valid
     * JSON that is not an object also becomes null.
     */
    const val URL_CONSULTA = "https://apps.ejemplo.example/descargas/acoply.json"
    const val URL_FICHA = "https://apps.ejemplo.example/app/acoply"

    /** Versión publicada más nueva que la instalada. */
    data class VersionNueva(val codigo: Int, val nombre: String)

    /**
     * Interpreta el texto del manifiesto. null = sin aviso: está al día, es
     * para otra app, expiró, es inválido o mandó error.
     */
    fun interpretar(
        texto: String,
        paquete: String,
        codigoInstalado: Int,
        ahora: Instant,
    ): VersionNueva? {
        val raiz = try {
            Json.parseToJsonElement(texto) as? JsonObject
        } catch (_: IllegalArgumentException) {
            null
        } ?: return null // JSON inválido o no es objeto
        /**
         * The key being present is enough to suppress the notice, whatever its value.
         */
        if (raiz.containsKey("error")) return null // el manifiesto trae error
        if (booleano(raiz, "up_to_date") == true) return null
        /**
         * A missing or non-string package_name reads as null and never matches.
         */
        if (cadena(raiz, "package_name") != paquete) return null
        val vence = cadena(raiz, "expires_at")
            ?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
        /**
         * An expiry equal to now already counts as expired.
         */
        if (vence <= ahora) return null // manifiesto vencido
        /**
         * Must be a bare JSON integer of at least 1, so a quoted "7" or a 0 is rejected. The range
         * keeps toInt lossless.
         */
        val codigo = (raiz["latest_version_code"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.longOrNull?.takeIf { it in 1..Int.MAX_VALUE }
            ?.toInt() ?: return null
        /**
         * The name is trimmed before the check, so a blank name or one longer than 40 chars gives
         * no notice.
         */
        val nombre = cadena(raiz, "latest_version_name")?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 40 } ?: return null
        /**
         * An equal or older published code gives no notice.
         */
        return if (codigo > codigoInstalado) VersionNueva(codigo, nombre) else null
    }

    private fun cadena(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // isString antes que el getter: ante {"p":"true"} también devuelve null.
    private fun booleano(o: JsonObject, k: String): Boolean? =
        (o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    private const val PLAZO_RED_MS = 10_000
    private const val MAX_BYTES = 65_536
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    const val INTERVALO_MS = 60 * 60 * 1000L

    /**
     * Consulta en vivo (bloqueante). Solo descarga: nada se sube. null ante
     * cualquier falla de red/HTTP/tamaño: si no hay servicio, no hay aviso.
     */
    fun consultar(url: String = URL_CONSULTA): String? = try {
        val conexion = URL(url).openConnection() as HttpURLConnection
        try {
            conexion.connectTimeout = PLAZO_RED_MS
            conexion.readTimeout = PLAZO_RED_MS
            // A 3xx is not followed, and its code is not 200, so it yields null.
            conexion.instanceFollowRedirects = false
            conexion.setRequestProperty("Accept", "application/json")
            if (conexion.responseCode != 200) null
            else conexion.inputStream.use { s ->
                val b = ByteArrayOutputStream()
                val buf = ByteArray(4096)
                var total = 0 // cota dura de memoria
                while (true) {
                    val n = s.read(buf)
                    if (n < 0) break
                    b.write(buf, 0, n)
                    total += n
                    if (total > MAX_BYTES) return@use null // cuerpo exagerado
                }
                b.toString(Charsets.UTF_8.name())
            }
        } finally { conexion.disconnect() }
    } catch (_: Exception) { null } // timeout, DNS, SSL, cualquier falla: sin aviso
}
