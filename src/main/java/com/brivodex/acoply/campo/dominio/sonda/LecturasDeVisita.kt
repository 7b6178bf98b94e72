package com.brivodex.acoply.campo.dominio.sonda

import com.brivodex.acoply.campo.sync.Capturas
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.Reloj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Construye las lecturas de una visita y las encola en la outbox. Si no queda ninguna lectura
 * usable devuelve `SinLectura` con las notas de validación.
 */
class LecturasDeVisita(
    private val capturas: Capturas,
    private val uuid: GeneradorUuidV7,
    private val reloj: Reloj,
) {

    /**
     * Calibrates, then validates, then queues exactly one outbox event; returns SinLectura without
     * queuing when validation leaves no canonical reading.
     */
    fun registrar(
        destino: DestinoLectura,
        trama: TramaSonda,
        sonda: SondaRegistrada?,
        perfiles: List<PerfilCalibracion>,
        umbrales: List<UmbralConfigurado>,
        /** Anotación libre del usuario sobre esa medición concreta (opcional). */
        notaDeSesion: String? = null,
    ): ResultadoRegistro {
        // 1) Calibración por sonda: corrige antes de validar.
        // La lectura manual no se recalibra.
        val calibrada = if (trama.origen == OrigenLectura.SONDA) {
            // Only profiles of the registered probe apply; with no registered probe the list is
            // empty.
            Calibracion.aplicar(
                valores = trama.valores,
                perfiles = perfiles.filter { sonda != null && it.sondaId == sonda.id },
                capturadaEn = trama.capturadaEn,
            )
        } else {
            // Manual values pass through unchanged with no applied corrections, so no calibration
            // note is added.
            Calibracion.Resultado(trama.valores, emptyList())
        }

        // 2) Validación sobre los valores ya corregidos.
        val reglas = Umbrales.resolver(umbrales.filter { it.orgId == null || it.orgId == destino.orgId }, destino.cultivo)
        // Calibration uses the capture time, while validation gets the current clock time in epoch
        // millis.
        val validadas = ValidacionSonda.validar(
            trama.copy(valores = calibrada.valores),
            reloj.ahora().toEpochMilliseconds(),
            reglas,
        )
        // Sin una sola variable usable no se registra nada.
        val validada = validadas.lectura
            ?: return ResultadoRegistro.SinLectura(validadas.alertas)
        // El rastro de la corrección entra por el campo de notas.
        val canonica = Calibracion.nota(calibrada.aplicadas)?.let { validada.copy(razonValidacion = validada.razonValidacion + it) } ?: validada

        // The same id identifies the session in the payload.
        val lecturaId = uuid.nuevo()
        val payload = buildJsonObject {
            put("orchard_id", destino.huertaId)
            destino.visitaId?.let { put("visit_id", it) }
            putJsonObject("session") {
                put("id", lecturaId)
                // `sensor_device_id` es el id de la sonda registrada, no el serial.
                sonda?.let { put("sensor_device_id", it.id) }
                put("capture_mode", trama.origen.clave)
                // Blank or whitespace-only notes are left out entirely.
                notaDeSesion?.trim()?.takeIf { it.isNotEmpty() }?.let { put("notes", it) }
            }
            put("measured_at", canonica.capturadaEn)
            canonica.profundidadCm?.let { put("depth_cm", it) }
            canonica.punto?.let { put("point_label", it) }
            putJsonObject("values") {
                for ((variable, valor) in canonica.valoresMedidos) put(variable.clave, valor)
            }
            canonica.metodoNpk?.let { put("npk_method", it.clave) }
            put("source", canonica.origen.clave)
            put("validation_status", canonica.estadoValidacion.clave)
            putJsonArray("validation_notes") {
                for (nota in canonica.razonValidacion) add(nota)
            }
            putJsonObject("raw") {
                // Raw keeps the original frame and its checksum, not the calibrated values.
                put("payload", trama.payload)
                put("checksum", ValidacionSonda.checksum(trama.payload))
                if (trama.origen == OrigenLectura.SONDA) put("transport", "usb_hid")
            }
        }

        val resumen = buildString {
            append(if (trama.origen == OrigenLectura.SONDA) "Lectura de sonda" else "Lectura manual")
            // pH and humidity appear in the summary only when present after validation.
            canonica.valoresMedidos[VariableSonda.PH]?.let { append(" · pH ").append(ValidacionSonda.formatear(VariableSonda.PH, it)) }
            canonica.valoresMedidos[VariableSonda.HUMEDAD]?.let { append(" · ").append(ValidacionSonda.formatear(VariableSonda.HUMEDAD, it)).append(" %") }
            append(" · ").append(destino.nombreHuerta)
        }

        val eventId = capturas.encolar(
            kind = "lectura.registrar",
            orgId = destino.orgId,
            payload = payload,
            resumen = resumen,
            huertaId = destino.huertaId,
        )
        // Returns the reading with the calibration note, which matches what was queued.
        return ResultadoRegistro.Encolada(eventId, canonica)
    }

    companion object {
        /** Origen que declara la app. */
        const val ORIGEN_APP_CAMPO = "app-campo-android"

        /** Los valores de una lectura guardada, releídos de su payload de outbox. */
        fun valoresDe(payload: JsonObject): Map<VariableSonda, Double> =
            (payload["values"] as? JsonObject).orEmpty().mapNotNull { (clave, valor) ->
                val variable = VariableSonda.de(clave) ?: return@mapNotNull null
                // Unknown variables and non-numeric values are dropped silently; numbers stored as
                // strings still parse.
                val numero = (valor as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
                    ?: return@mapNotNull null
                variable to numero
            }.toMap()

        /** El estado de validación guardado en el payload; `null` si el evento no lo trae. */
        fun estadoDe(payload: JsonObject): EstadoValidacion? {
            val clave = (payload["validation_status"] as? JsonPrimitive)?.contentOrNull ?: return null
            // An unrecognized status key yields null, the same as a missing one.
            return EstadoValidacion.entries.firstOrNull { it.clave == clave }
        }

        /**
         * Si una lectura se estabilizó, releído del payload crudo de su evento de outbox.
         * `null` si el evento no trae el dato.
         */
        fun estabilizadaDe(payload: JsonObject): Boolean? {
            val medicion = (payload["raw"] as? JsonObject)?.get("payload") as? JsonObject
            val estabilizacion = medicion?.get("estabilizacion") as? JsonObject ?: return null
            // Null only when raw.payload or its estabilizacion object is absent; any other or
            // missing estado gives false.
            return (estabilizacion["estado"] as? JsonPrimitive)?.contentOrNull ==
                Estabilidad.Estado.ESTABLE.clave
        }

        /** Las notas de validación guardadas en el payload, crudas como se registraron. */
        fun notasDe(payload: JsonObject): List<String> =
            (payload["validation_notes"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

        /** Payload crudo de una trama leída de la sonda USB. */
        fun crudoDeSonda(tramaHex: String, crcValido: Boolean, traza: JsonObject?): JsonObject =
            buildJsonObject {
                put("origen", ORIGEN_APP_CAMPO)
                put("modelo", The01888.MODELO)
                put("vid", The01888.VID)
                put("pid", The01888.PID)
                put("trama", tramaHex)
                put("crcValido", crcValido)
                // Without traza the key is absent, so estabilizadaDe returns null for this
                // reading.
                if (traza != null) put("estabilizacion", traza)
            }

        /** Nota por defecto de una captura hecha desde la visita. */
        fun notaDeCapturaEnVisita(sonda: String, evaluacion: Estabilidad.Evaluacion): String =
            "Captura desde la visita con $sonda. ${Estabilidad.nota(evaluacion)}"

        /**
         * El nombre de la sonda para la lectura: el apodo registrado; si no hay, el serial; y si
         * tampoco hay serial, una descripción genérica.
         */
        fun etiquetaDeSonda(sonda: SondaRegistrada?, serieLeida: String?): String {
            val apodo = sonda?.etiqueta?.trim()
            if (!apodo.isNullOrEmpty()) return apodo
            // A registered serial, even if blank, takes precedence over serieLeida; a blank apodo
            // falls through to here.
            val serial = (sonda?.serie ?: serieLeida)?.trim()
            return if (serial.isNullOrEmpty()) "la sonda USB" else "la sonda $serial"
        }
    }
}
