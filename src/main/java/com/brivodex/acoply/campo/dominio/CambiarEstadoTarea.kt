/*
 * Validates a requested task state change and, when allowed, queues it as a "tarea.estado"
 * capture, returning the capture's client UUID. Checks run in order: an unchanged state, the
 * TransicionesTarea rule, cancellation limited to the advisor, and a reason for states where
 * pideMotivo asks for one. Any failed check returns Invalida with a message for the user and
 * queues nothing. The payload carries both the new and the previous state keys.
 */
package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.dominio.reglas.TransicionesTarea
import com.brivodex.acoply.campo.sync.Capturas
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Cambio de estado de una tarea: valida la transición y el motivo, y encola la captura con su acuse ("Tarea «X» → Hecha").
 */
class CambiarEstadoTarea(private val capturas: Capturas) {

    fun cambiar(
        tarea: Tarea,
        actual: EstadoTarea,
        nuevo: EstadoTarea,
        motivo: String?,
        esAsesor: Boolean,
        huertaNombre: String?,
        fechaRealizada: LocalDate? = null,
    ): ResultadoTarea {
        // An unchanged state returns SinCambio before any other check, so nothing is queued.
        if (actual == nuevo) return ResultadoTarea.SinCambio
        if (!TransicionesTarea.esValida(actual, nuevo)) {
            return ResultadoTarea.Invalida(
                "No se puede pasar de «${etiquetaEstadoTarea(actual)}» a «${etiquetaEstadoTarea(nuevo)}». " +
                    "Una tarea cancelada no se reabre: el asesor crea una nueva."
            )
        }
        if (nuevo == EstadoTarea.CANCELADA && !esAsesor) {
            return ResultadoTarea.Invalida("Sólo el asesor de la huerta cancela una tarea.")
        }
        // A blank or whitespace-only reason counts as absent, so "  " fails the reason check below
        // and is never sent.
        val motivoLimpio = motivo?.trim()?.takeIf { it.isNotEmpty() }
        if (pideMotivo(nuevo) && motivoLimpio == null) {
            return ResultadoTarea.Invalida(
                if (nuevo == EstadoTarea.NO_PUDE) {
                    "Dinos por qué no se pudo: eso es lo que ajusta la próxima indicación."
                } else {
                    "Escribe por qué cancelas la tarea."
                }
            )
        }
        val payload = buildJsonObject {
            put("task_id", tarea.id)
            put("estado", nuevo.clave)
            if (motivoLimpio != null) put("motivo", motivoLimpio)
            // Sólo el asesor fija la fecha en que se hizo la tarea.
            if (esAsesor && nuevo == EstadoTarea.HECHA && fechaRealizada != null) {
                put("fecha_realizada", fechaRealizada.toString())
            }
            put("estado_anterior", actual.clave)
        }
        // With huertaNombre "Norte" the summary ends in " · Norte"; null adds nothing.
        val sufijoHuerta = huertaNombre?.let { " · $it" } ?: ""
        val clientUuid = capturas.encolar(
            "tarea.estado",
            tarea.orgId,
            payload,
            "Tarea «${tarea.titulo}» → ${etiquetaEstadoTarea(nuevo)}$sufijoHuerta",
            tarea.huertaId,
        )
        return ResultadoTarea.Encolada(clientUuid)
    }
}
