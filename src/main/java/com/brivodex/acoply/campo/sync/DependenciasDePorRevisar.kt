package com.brivodex.acoply.campo.sync

import com.brivodex.acoply.campo.datos.Por_revisar
import com.brivodex.acoply.campo.red.jsonCampo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Bloqueo de dependencia entre cambios.
 *
 * Un cambio cuya llave de dependencia coincide con la de una fila bloqueante
 * en "Por revisar", y que va después de ella, no se manda mientras esa fila
 * no entre.
 */
object DependenciasDePorRevisar {

    /** @param estadoTarea estado al que llevaba la tarea el cambio bloqueante;
     *  sólo se llena en "tarea.estado". */
    class Bloqueo(
        val clientUuid: String,
        val kind: String,
        val secuencia: Long,
        val estadoTarea: String?,
        val archivado: Boolean,
    )

    /**
     * Bloqueos vigentes de entre las filas en "Por revisar", agrupados por
     * llave de dependencia.
     */
    fun bloqueos(
        filas: List<Por_revisar>,
        // Uuid del cambio que tiene vigente la toma de la visita, o null.
        tomaVigente: (visitaUuid: String) -> String?,
    ): Map<String, List<Bloqueo>> = buildMap<String, MutableList<Bloqueo>> {
        for (fila in filas) {
            if (!MotorSync.esBloqueante(fila.kind, fila.motivo)) continue
            // Una captura que nunca llegó al servidor no bloquea a nadie, y una
            // fila sin llave de dependencia tampoco.
            if (CapturasNoEntregadas.esNoEntregada(fila.respuesta_servidor)) continue

            // A payload that fails to parse or is not a JSON object arrives here as null; rows
            // whose key then comes back null are skipped.
            val payload = objeto(fila.payload)
            val llave = MotorSync.llaveDeDependencia(fila.kind, fila.client_uuid, payload) ?: continue
            if (fila.kind == "visita.crear" || fila.kind == "visita.tomar") {
                // Whatever follows "visita:" in the key is passed as the visit uuid; a key without
                // that prefix is passed whole.
                val quien = tomaVigente(llave.removePrefix("visita:"))
                // Once another change holds the visit's take, this failed start or take no longer
                // blocks anything.
                if (quien != null && quien != fila.client_uuid) continue // nos ganaron la visita
            }
            val estadoTarea = if (fila.kind == "tarea.estado") payload?.texto("estado") else null
            // A row with no sequence gets Long.MIN_VALUE, so it comes before, and can block, every
            // other change with its key.
            getOrPut(llave) { mutableListOf() }.add(
                Bloqueo(fila.client_uuid, fila.kind, fila.secuencia ?: Long.MIN_VALUE, estadoTarea, fila.archivado_en != null)
            )
        }
    }

    /** El primer bloqueo con la misma llave que el cambio dado y anterior a él
     *  por secuencia, si lo hay. */
    fun bloqueoDe(
        kind: String,
        clientUuid: String,
        payload: String,
        secuencia: Long,
        bloqueos: Map<String, List<Bloqueo>>,
    ): Bloqueo? {
        // With no blocks at all, the payload is never parsed.
        if (bloqueos.isEmpty()) return null
        val payloadJson = objeto(payload)
        val llave = MotorSync.llaveDeDependencia(kind, clientUuid, payloadJson) ?: return null
        // Returns the first match in row order, which is not necessarily the lowest sequence.
        return bloqueos[llave]?.firstOrNull { bloqueo ->
            // Sólo frenan las filas estrictamente anteriores al cambio.
            secuencia > bloqueo.secuencia &&
                // Un cambio de estado se frena sólo si parte del estado al que llevó
                // el bloqueante, o si no se sabe de cuál parte.
                (kind != "tarea.estado" || dependeDeTarea(
                    estadoAnteriorDelNuevo = payloadJson?.texto("estado_anterior"),
                    estadoDelViejo = bloqueo.estadoTarea,
                ))
        }
    }

    /** Sin estado anterior no se puede descartar la dependencia: se frena. */
    fun dependeDeTarea(estadoAnteriorDelNuevo: String?, estadoDelViejo: String?): Boolean =
        estadoAnteriorDelNuevo == null || estadoAnteriorDelNuevo == estadoDelViejo

    /** Texto para la columna: dice CON QUIÉN espera el cambio, no sólo que espera. */
    fun textoDeEspera(b: Bloqueo): String = when (b.kind) {
        "visita.crear" -> "Esta visita no llegó al servidor: su inicio no se aceptó y está en «Por revisar». Reintenta su inicio ahí; mientras no entre, nada de ella se manda."
        "visita.tomar" -> "Esta visita no quedó tomada en el servidor: la toma no se aceptó y está en «Por revisar». Reintenta la toma ahí o libera la visita desde la web; mientras tanto nada de ella se manda."
        else -> "Este cambio parte de otro de la misma tarea que no entró y está en «Por revisar». Reintenta aquél ahí; mientras no entre, éste no se manda."
    }

    /**
     * Parse errors are swallowed and give null.
     */
    private fun objeto(texto: String): JsonObject? = runCatching { jsonCampo.parseToJsonElement(texto) as? JsonObject }.getOrNull()
    /**
     * JSON null, objects and arrays all give null.
     */
    private fun JsonObject.texto(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
}
