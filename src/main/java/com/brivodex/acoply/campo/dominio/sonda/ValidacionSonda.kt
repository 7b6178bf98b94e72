package com.brivodex.acoply.campo.dominio.sonda

import com.brivodex.acoply.campo.util.numeroComoJs
import com.brivodex.acoply.campo.util.redondearA
import com.brivodex.acoply.campo.util.sha256

import kotlin.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Validación de tramas de sonda — núcleo puro y testeable. Una trama inválida no se inscribe:
 * `hayError` y las alertas detallan la falla; las previews muestran "—".
 */
object ValidacionSonda {

    // Tolerancia de reloj: una captura más de 24 h en el FUTURO = reloj adelantado; más de 10 años
    // en el PASADO = reloj sin configurar. Ambos casos → hayError.
    private const val FUTURO_MAX_MS = 24L * 3_600_000L
    /**
     * Ten years of 365 days, ignoring leap days, is 315,360,000,000 ms.
     */
    private const val PASADO_MAX_MS = 10L * 365L * 24L * 3_600_000L

    // La etiqueta de método analítico vive A NIVEL de trama y aplica a las tres variables a la vez.
    private val VARIABLES_NPK = setOf(
        VariableSonda.NITROGENO, VariableSonda.FOSFORO, VariableSonda.POTASIO,
    )

    /**
     * Valida una trama CONTRA los umbrales EFECTIVOS: cada variable se chequea contra su rango
     * plausible configurado/resuelto. `umbrales` null = default del contrato.
     * `alertas` vacío ⇔ `resultado.estado == ACEPTADA`.
     */
    fun validar(
        trama: TramaSonda,
        ahoraMs: Long,
        umbrales: Map<VariableSonda, UmbralEfectivo>? = null,
    ): ResultadoLectura {
        // This one list is returned as alertas and also stored as razonValidacion, so the two
        // always carry the same messages.
        val alertas = mutableListOf<String>()

        // 1. Marca de tiempo: sin ella la trama no se inscribe.
        val capturadaEnMs = runCatching { Instant.parse(trama.capturadaEn).toEpochMilliseconds() }.getOrNull()
            ?: return ResultadoLectura(
                lectura = null,
                alertas = listOf("Marca de tiempo ilegible; la trama se guarda sólo como evidencia cruda."),
                hayError = true,
            )

        // 2. Horizonte: futuro >24h → reloj adelantado (hayError);
        //    pasado >10 años → reloj sin configurar (hayError).
        if (capturadaEnMs - ahoraMs > FUTURO_MAX_MS) {
            // Clock-horizon failures return with no reading and hayError set, before any value is
            // inspected.
            return ResultadoLectura(
                lectura = null,
                alertas = listOf("El reloj del dispositivo va más de 24 h adelantado; sincronízalo antes de volver a muestrear."),
                hayError = true,
            )
        }
        if (ahoraMs - capturadaEnMs > PASADO_MAX_MS) {
            return ResultadoLectura(
                lectura = null,
                alertas = listOf("El reloj del dispositivo no está inicializado (fecha demasiado antigua)."),
                hayError = true,
            )
        }

        // 3. Estado monotónico: una alerta puede escalar el estado, nunca bajarlo.
        var estado = EstadoValidacion.ACEPTADA
        // Severity follows EstadoValidacion declaration order, with later entries more severe.
        // Reordering the enum changes which state wins.
        fun escalar(s: EstadoValidacion) {
            if (s.ordinal > estado.ordinal) estado = s
        }

        val valores = mutableMapOf<VariableSonda, Double>()
        for (spec in VariableSonda.entries) {
            // Variables the frame does not carry are skipped without an alert. Only a frame with
            // no surviving value is flagged below.
            val v = trama.valores[spec] ?: continue
            // NaN e infinitos no son números válidos → valor no numérico.
            if (v.isNaN() || v.isInfinite()) {
                alertas.add("${spec.etiqueta}: valor no numérico; se descarta ese campo.")
                escalar(EstadoValidacion.RECHAZADA)
                continue
            }
            // Valor con su unidad, si la tiene, para las alertas.
            val mostrado = "${numeroComoJs(v)}${if (spec.unidad.isNotEmpty()) " ${spec.unidad}" else ""}"
            // Físicamente imposible (duro) → el campo sale del batch, RECHAZADA.
            if (v < spec.minDuro || v > spec.maxDuro) {
                // An infinite maxDuro means there is no physical upper limit, so the message shows
                // only the lower bound.
                val rango = if (spec.maxDuro.isFinite()) {
                    "${numeroComoJs(spec.minDuro)}–${numeroComoJs(spec.maxDuro)}"
                } else {
                    "≥ ${numeroComoJs(spec.minDuro)}"
                }
                alertas.add("${spec.etiqueta}: $mostrado está fuera de lo físicamente posible ($rango); se descarta ese campo.")
                escalar(EstadoValidacion.RECHAZADA)
                // The continue keeps a rejected value out of valores, so it never reaches the
                // reading and never counts as N/P/K.
                continue
            }
            // Fuera del rango plausible efectivo → CON_OBSERVACIÓN (sí entra al batch).
            val r = Umbrales.rangoPlausible(spec, umbrales)
            // Both bounds are inclusive, so a value equal to a bound passes. With no range from
            // thresholds or the variable itself, no observation is raised.
            if (r != null && (v < r.first || v > r.second)) {
                alertas.add("${spec.etiqueta}: $mostrado está fuera del rango habitual (${numeroComoJs(r.first)}–${numeroComoJs(r.second)}); revisa la sonda.")
                escalar(EstadoValidacion.CON_OBSERVACION)
            }
            // A value outside the plausible range is still kept. Only its state escalates.
            valores[spec] = v
        }
        val profundidad = trama.profundidadCm?.let { p ->
            when {
                // Zero depth is accepted. Negative, NaN or infinite depth is dropped and rejects
                // the frame.
                p.isNaN() || p.isInfinite() || p < 0.0 -> {
                    alertas.add("Profundidad inválida; se descarta ese campo.")
                    escalar(EstadoValidacion.RECHAZADA)
                    null
                }
                else -> p
            }
        }
        // This covers both an empty frame and a frame whose every value was rejected above.
        if (valores.isEmpty()) {
            alertas.add("La trama no trae ninguna variable medida.")
            escalar(EstadoValidacion.RECHAZADA)
        }
        // N/P/K sin método analítico: la lectura se guarda pero CON_OBSERVACIÓN y sin `metodoNpk`.
        val llevaNpk = valores.keys.any { it in VARIABLES_NPK }
        // This is decided on accepted values only, so a rejected N/P/K value does not demand a
        // method.
        if (llevaNpk && trama.metodoNpk == null) {
            alertas.add("N/P/K sin método analítico declarado (sonda ISE vs. laboratorio); revisa la captura.")
            escalar(EstadoValidacion.CON_OBSERVACION)
        }

        // hayError stays false here whatever the estado. Only the timestamp checks above set it.
        return ResultadoLectura(
            lectura = LecturaCanonica(
                capturadaEn = isoConMilisegundos(capturadaEnMs),
                valoresMedidos = valores,
                profundidadCm = profundidad,
                punto = trama.punto?.trim()?.takeIf { it.isNotEmpty() },
                origen = trama.origen,
                estadoValidacion = estado,
                razonValidacion = alertas.toList(),
                // `metodoNpk` SOLO cuando hay un N/P/K válido.
                metodoNpk = if (llevaNpk) trama.metodoNpk else null,
            ),
            alertas = alertas.toList(),
            hayError = false,
        )
    }

    /**
     * ¿Este valor cae FUERA del rango plausible efectivo de la variable? null → no hay evidencia:
     * nunca alerta.
     */
    fun fueraDeRango(
        v: VariableSonda,
        valor: Double?,
        umbrales: Map<VariableSonda, UmbralEfectivo>? = null,
    ): Boolean {
        if (valor == null) return false
        val r = Umbrales.rangoPlausible(v, umbrales) ?: return false
        return valor < r.first || valor > r.second
    }

    /**
     * Valor redondeado a los decimales de la variable y completado con ceros a la derecha;
     * null → "—".
     */
    fun formatear(v: VariableSonda, valor: Double?): String {
        if (valor == null) return "—"
        val r = redondearA(valor, v.decimales)
        if (v.decimales == 0) return numeroComoJs(r)
        // With 2 decimals, 3.1 prints "3.1" and pads to "3.10". A whole 3 prints "3" with no dot,
        // so the missing part becomes "" and the result is "3.00".
        val partes = numeroComoJs(r).split('.')
        val dec = (partes.getOrNull(1) ?: "").padEnd(v.decimales, '0')
        return "${partes[0]}.$dec"
    }

    /**
     * JSON canónico: claves ordenadas, sin espacios, números como Number.prototype.toString de JS
     * y escapado de CADENAS como JSON.stringify.
     */
    fun canonicalizar(valor: JsonElement): String = when (valor) {
        is JsonNull -> "null"
        is JsonObject -> valor.keys.sorted().joinToString(",", "{", "}") { k ->
            textoJs(k) + ":" + canonicalizar(valor.getValue(k))
        }
        is JsonArray -> valor.joinToString(",", "[", "]") { canonicalizar(it) }
        is JsonPrimitive -> when {
            // Strings are checked first, so a quoted "true" or "12" stays a string instead of
            // turning into a boolean or a number.
            valor.isString -> textoJs(valor.content)
            valor.booleanOrNull != null -> valor.content
            valor.doubleOrNull != null -> numeroComoJs(valor.doubleOrNull!!) ?: "null"
            else -> "null"
        }
    }

    /** sha256 hex (minúsculas) sobre el JSON canónico de la carga. */
    fun checksum(payload: JsonObject): String =
        sha256(canonicalizar(payload).encodeToByteArray()).joinToString("") {
            ((it.toInt() and 0xff) + 0x100).toString(16).substring(1)
        }

    // JSON.stringify(string) de JavaScript: comillas rectas + escapes ECMA (\" \\ \b \f \n \r \t y
    // \u00xx para el resto de controles); el resto del Unicode se emite tal cual (plano o
    // surrogate pair).
    internal fun textoJs(s: String): String {
        // Capacity covers the text plus the two enclosing quotes.
        val sb = StringBuilder(s.length + 2).append('"')
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\b' -> sb.append("\\b")
                c == '\u000c' -> sb.append("\\f")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c.code < 0x20 -> sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                // A valid high+low pair is copied as is, and the index skips past the low half.
                c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> {
                    sb.append(c).append(s[i + 1]); i++
                }
                // Un surrogate SUELTO se emite como escape literal `\uXXXX`, igual que JSON.stringify.
                c.isSurrogate() -> sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else -> sb.append(c)
            }
            // This advances once for every char, including after the extra skip for a surrogate
            // pair.
            i++
        }
        return sb.append('"').toString()
    }
}
