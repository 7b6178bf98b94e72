package com.brivodex.acoply.campo.dominio.visita

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Una tarea a entregar, tal como se captura en la visita. */
data class TareaBorrador(
    val clientUuid: String,
    val titulo: String = "",
    val detalle: String = "",
    val categoria: String = "",
    val fechaSugerida: String = "",
) {
    /** Cuenta sólo si trae título. */
    val cuenta: Boolean get() = titulo.isNotBlank()

    /**
     * Keys match the ones desde reads, snake_case client_uuid beside camelCase fechaSugerida;
     * renaming one breaks the round trip.
     */
    internal fun json(): JsonObject = buildJsonObject {
        put("client_uuid", clientUuid)
        put("titulo", titulo)
        put("detalle", detalle)
        put("categoria", categoria)
        put("fechaSugerida", fechaSugerida)
    }

    /**
     * nuevoId runs only when the stored id is missing or blank, so an existing client_uuid is kept
     * across reads.
     */
    companion object {
        /** Lee una tarea; sin `client_uuid` (o en blanco) se le da uno nuevo con [nuevoId]. */
        internal fun desde(t: JsonObject, nuevoId: () -> String): TareaBorrador = TareaBorrador(
            clientUuid = t.textoONulo("client_uuid")?.ifBlank { null } ?: nuevoId(),
            titulo = t.texto("titulo"),
            detalle = t.texto("detalle"),
            categoria = t.texto("categoria"),
            fechaSugerida = t.texto("fechaSugerida"),
        )
    }
}
