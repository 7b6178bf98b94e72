package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Conjunto_trabajo
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.dominio.reglas.TransicionesTarea
import com.brivodex.acoply.campo.red.jsonCampo
import kotlin.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Etiqueta humana de un estado de tarea, para la UI sin tecnicismos. */
fun etiquetaEstadoTarea(e: EstadoTarea): String = when (e) {
    EstadoTarea.PENDIENTE -> "Pendiente"
    EstadoTarea.EN_PROCESO -> "En proceso"
    EstadoTarea.HECHA -> "Hecha"
    EstadoTarea.NO_PUDE -> "No se pudo"
    EstadoTarea.CANCELADA -> "Cancelada por el asesor"
}

/** Una tarea pendiente o en proceso sigue abierta. */
fun esTareaAbierta(e: EstadoTarea): Boolean =
    e == EstadoTarea.PENDIENTE || e == EstadoTarea.EN_PROCESO

/** Estados que piden un motivo al elegirlos. */
fun pideMotivo(e: EstadoTarea): Boolean =
    e == EstadoTarea.NO_PUDE || e == EstadoTarea.CANCELADA

/**
 * Estados destino validos desde `actual`, en el orden en que se ofrecen. "Cancelada por el asesor"
 * solo se ofrece cuando [esAsesor] es true, aunque la transicion sea valida.
 */
fun opcionesDeEstado(actual: EstadoTarea, esAsesor: Boolean): List<EstadoTarea> =
    listOf(EstadoTarea.HECHA, EstadoTarea.EN_PROCESO, EstadoTarea.NO_PUDE, EstadoTarea.PENDIENTE, EstadoTarea.CANCELADA)
        .filter { it != actual && TransicionesTarea.esValida(actual, it) }
        .filter { nuevo -> !(nuevo == EstadoTarea.CANCELADA && !esAsesor) }

/**
 * Reconcilia la fila del conjunto de trabajo de UNA tarea con el cambio de estado que confirma el
 * servidor. Solo sube `estado_actual` y, cuando viene, `updated_at` sobre lo que ya había; el resto
 * de la fila se conserva.
 *
 * Anti-retroceso: si la fila ya tiene un `updated_at` MAS nuevo que el del evento, el evento se
 * ignora. Un empate sí se aplica.
 *
 * `verificada`: con `false` en el evento, `verificada_at` pasa a `JsonNull`; con `true`,
 * `verificada_at` se fija a `updated_at` SOLO si hoy está vacío (nunca se sobreescribe una
 * verificación ya registrada).
 */
fun BaseCampo.refrescarTareaTrasEstadoCambio(server: JsonElement) {
    // Lee una propiedad string; si falta, es `null` JSON o es de otro tipo, da null.
    fun JsonObject.texto(clave: String): String? {
        val primitivo = this[clave] as? JsonPrimitive ?: return null
        return if (primitivo.isString) primitivo.contentOrNull else null
    }

    // Any malformed event is dropped without notice. That covers a non-object, a missing string
    // task_id or estado_actual, and text that EstadoTarea.de does not map. Only the raw text is
    // stored, not the parsed value.
    val obj = server as? JsonObject ?: return
    val taskId = obj.texto("task_id") ?: return
    val estadoActual = obj.texto("estado_actual") ?: return
    EstadoTarea.de(estadoActual) ?: return

    // `updated_at` del evento; puede faltar.
    val updatedAt: String? = obj.texto("updated_at")

    // When there is no local row for this task, the event is ignored and no row is inserted.
    val existente: Conjunto_trabajo =
        conjuntoTrabajoQueries.una("tareas", taskId).executeAsOneOrNull() ?: return

    // A stored row that cannot be parsed, or is not a JSON object, is left untouched.
    val filaExistente = runCatching { jsonCampo.parseToJsonElement(existente.fila).jsonObject }
        .getOrElse { return }
    val updatedAtExistente: String? = filaExistente.texto("updated_at")
    // Nunca sobreescribir una fila MAS nueva que el evento. Se compara como instante y, si alguna
    // marca no se puede leer, como texto. `>=`: el empate se acepta.
    if (updatedAtExistente != null && updatedAt != null) {
        val esActual = runCatching { Instant.parse(updatedAt) >= Instant.parse(updatedAtExistente) }
            .getOrElse { updatedAt >= updatedAtExistente }
        if (!esActual) return
    }

    // Parche mínimo: sobre lo que ya había, suben el estado y el `updated_at` confirmados. El resto
    // de la fila se conserva intacto.
    val verificada = (obj["verificada"] as? JsonPrimitive)?.booleanOrNull
    // The event's estado_actual is written under the row's key "estado".
    val patch: Map<String, JsonElement> = buildMap {
        put("estado", JsonPrimitive(estadoActual))
        if (updatedAt != null) put("updated_at", JsonPrimitive(updatedAt))
        // A false value clears a mark even when one is already set. A missing or non-boolean
        // verificada leaves the mark as it was.
        when (verificada) {
            // Sin verificar: se borra la marca.
            false -> put("verificada_at", JsonNull)
            // Verificada: `updated_at` del evento sirve de marca, pero NUNCA sobreescribe una
            // marca ya estampada.
            true -> if (filaExistente["verificada_at"] == null || filaExistente["verificada_at"] is JsonNull) {
                // When the event has no updated_at, JsonPrimitive of null gives JsonNull, so the
                // mark stays empty.
                put("verificada_at", JsonPrimitive(updatedAt))
            }
            null -> {}
        }
    }
    // In the map sum the patch keys win, and every other key of the row survives.
    val merged = JsonObject(filaExistente + patch).toString()
    // Only the fila column changes. The entity, ids and recibido_en are written back as read.
    conjuntoTrabajoQueries.guardar(
        existente.entidad,
        existente.id,
        existente.org_id,
        existente.huerta_id,
        merged,
        existente.recibido_en,
    )
}
