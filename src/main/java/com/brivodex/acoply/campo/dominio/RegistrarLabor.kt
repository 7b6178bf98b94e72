/*
 * Validates a new labor's type and status, builds a JSON payload from its fields and enqueues it
 * through Capturas as kind "labor.registrar". It returns the UUID from that enqueue, or the first
 * failed check's message. Since validation returns early, an invalid labor never reaches the
 * queue.
 */
package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.sync.Capturas
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Validación mínima + encolado de una labor nueva.
 *
 * `tiposValidos` es el catálogo de tipos de labor. Si el llamador pasa una
 * lista vacía, aceptamos cualquier tipo.
 */
class RegistrarLabor(private val capturas: Capturas) {

    fun registrar(labor: NuevaLabor, tiposValidos: Collection<String>): ResultadoLabor {
        val tipo = labor.tipo.trim() // se guarda ya limpio
        if (tipo.isEmpty()) return ResultadoLabor.Invalida("Elige el tipo de labor.")
        // The check uses the trimmed type, so surrounding spaces never cause a mismatch, but the
        // comparison is exact and case-sensitive.
        if (tiposValidos.isNotEmpty() && tipo !in tiposValidos) {
            return ResultadoLabor.Invalida(
                "«$tipo» no es un tipo de labor de esta versión. Sincroniza y vuelve a elegir.",
            )
        }
        // Unlike the type, the status is not trimmed and must match an entry exactly.
        if (labor.estado !in ESTADOS_DE_LABOR) return ResultadoLabor.Invalida("Estado de labor desconocido.")

        val payload = buildJsonObject {
            put("orchard_id", labor.huerta.id)
            put("type", tipo)
            put("detail", labor.detalle.trim())
            // A null or blank responsable omits the "technician" key rather than sending an empty
            // value.
            labor.responsable?.trim()?.takeIf { it.isNotEmpty() }?.let { put("technician", it) }
            put("date", labor.fecha.toString())
            put("status", labor.estado)
        }
        val uuid = capturas.encolar(
            kind = "labor.registrar",
            orgId = labor.huerta.orgId,
            payload = payload,
            resumen = "$tipo · ${labor.huerta.nombre} · ${labor.fecha}",
            huertaId = labor.huerta.id,
        )
        return ResultadoLabor.Encolada(uuid)
    }
}
