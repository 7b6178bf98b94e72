package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import kotlinx.serialization.json.JsonObject

/**
 * Una tarea de una huerta, tal como llega en su fila.
 *
 * Las fechas se guardan como texto; quien las muestra decide el formato.
 *
 * @property visitaId la visita a la que pertenece la tarea, si la tiene.
 */
data class Tarea(
    val id: String,
    val orgId: String,
    val huertaId: String,
    val visitaId: String?,
    val titulo: String,
    val detalle: String?,
    val categoria: String?,
    val fechaSugerida: String?,
    val fechaRealizada: String?,
    val estado: EstadoTarea,
    val motivo: String?,
    val verificadaEn: String?,
    val orden: Int?,
    val creadaEn: String?,
    val actualizadaEn: String?,
) {
    companion object {
        /**
         * Lee una fila de tarea. Null si le falta un obligatorio (id, org, huerta, o estado con un valor
         * conocido). Un título vacío o ausente se reemplaza por uno genérico.
         * Las fechas se recortan a los 10 de `aaaa-MM-dd` (puede llegar con hora).
         */
        fun desde(fila: JsonObject): Tarea? {
            // Required keys come first, so a row missing any of them yields null and no partial
            // Tarea is built.
            val id = fila.texto("id") ?: return null
            val orgId = fila.texto("org_id") ?: return null
            val huertaId = fila.texto("orchard_id") ?: return null
            // A missing estado and a value that EstadoTarea.de does not map both end in the elvis,
            // so the whole row is dropped.
            val estado = fila.texto("estado")?.let { EstadoTarea.de(it) } ?: return null
            // Dates keep only their first 10 characters, so a value with a time part loses it;
            // shorter text passes unchanged. Blank optional texts become null, but verificadaEn,
            // creadaEn and actualizadaEn stay as they arrive.
            return Tarea(
                id = id,
                orgId = orgId,
                huertaId = huertaId,
                visitaId = fila.texto("visit_id"),
                titulo = fila.texto("titulo")?.takeIf { it.isNotBlank() } ?: "Tarea sin título",
                detalle = fila.texto("detalle")?.takeIf { it.isNotBlank() },
                categoria = fila.texto("categoria")?.takeIf { it.isNotBlank() },
                fechaSugerida = fila.texto("fecha_sugerida")?.take(10),
                fechaRealizada = fila.texto("fecha_realizada")?.take(10),
                estado = estado,
                motivo = fila.texto("motivo")?.takeIf { it.isNotBlank() },
                verificadaEn = fila.texto("verificada_at"),
                orden = fila.entero("orden"),
                creadaEn = fila.texto("created_at"),
                actualizadaEn = fila.texto("updated_at"),
            )
        }
    }
}
