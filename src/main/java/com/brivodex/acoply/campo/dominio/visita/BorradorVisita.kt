/*
 * Holds a visit draft and converts it to and from JSON objects. hidratar builds a draft from any
 * JsonElement, turning non-object input into an empty draft and skipping array items that are not
 * objects. aLocal and aContrato share one private builder that differs only in the flag handed to
 * each finding. Edits go through copy-returning helpers keyed by clientUuid, so a draft is never
 * changed in place. Tasks fall back to legacy "recomendaciones" when "tareas" is absent.
 */
package com.brivodex.acoply.campo.dominio.visita

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Borrador local de la visita: objetivo, resumen, hallazgos, tareas, snapshot del lote y conflictos.
 */
data class BorradorVisita(
    val objetivo: String = "",
    val resumen: String = "",
    val hallazgos: List<HallazgoBorrador> = emptyList(),
    val tareas: List<TareaBorrador> = emptyList(),
    // Snapshot del lote; vacío ⇒ sin snapshot.
    val cropSnapshot: String = "",
    val variedad: String = "",
    val etapaFenologica: String = "",
    val areaSnapshotHa: String = "",
    // Snapshot de etiqueta del lote.
    val loteLabel: String = "",
    val conflictos: List<Conflicto> = emptyList(),
) {
    /**
     * Forma del contrato; se serializa con el mismo indicador que [aLocal] mientras
     * [ENVIAR_CERTEZA_Y_UBICACION] sea true.
     */
    fun aContrato(): JsonObject =
        json(incluirSinEnviar = ENVIAR_CERTEZA_Y_UBICACION)

    /** Forma local (persistencia). */
    fun aLocal(): JsonObject =
        json(incluirSinEnviar = true)

    /**
     * Every text field is written even when empty, and hidratar reads a missing or null field back
     * as "", so text values survive a round trip unchanged.
     */
    private fun json(incluirSinEnviar: Boolean): JsonObject = buildJsonObject {
        put("objetivo", objetivo)
        put("resumen", resumen)
        // Only findings receive incluirSinEnviar; tasks and conflicts serialize the same way in
        // both forms.
        putJsonArray("hallazgos") { hallazgos.forEach { add(it.json(incluirSinEnviar)) } }
        putJsonArray("tareas") { tareas.forEach { add(it.json()) } }
        // sin snapshot ⇒ cadena vacía
        put("cropSnapshot", cropSnapshot)
        put("variedad", variedad)
        put("etapaFenologica", etapaFenologica)
        put("areaSnapshotHa", areaSnapshotHa)
        put("loteLabel", loteLabel)
        // conflictos solo si hay alguno
        if (conflictos.isNotEmpty()) {
            // An empty list omits the key, and hidratar reads a missing key as an empty list, so a
            // round trip keeps it empty.
            putJsonArray("conflictos") { conflictos.forEach { add(it.json()) } }
        }
    }

    /** Todas las rutas locales de evidencia de los hallazgos. */
    val rutasDeHallazgos: List<String>
        get() = hallazgos.flatMap { it.evidencias }

    /**
     * Returns the first match only; with duplicate clientUuid values the later findings are not
     * reachable here.
     */
    fun hallazgo(uuid: String): HallazgoBorrador? = hallazgos.firstOrNull { it.clientUuid == uuid }

    /**
     * Applies cambio to every finding with that uuid, not just the first; an unknown uuid yields
     * an equal copy.
     */
    fun conHallazgo(uuid: String, cambio: (HallazgoBorrador) -> HallazgoBorrador): BorradorVisita =
        copy(hallazgos = hallazgos.map { if (it.clientUuid == uuid) cambio(it) else it })

    fun conTarea(uuid: String, cambio: (TareaBorrador) -> TareaBorrador): BorradorVisita =
        copy(tareas = tareas.map { if (it.clientUuid == uuid) cambio(it) else it })

    companion object {
        // While this is true, aContrato and aLocal produce identical JSON.
        const val ENVIAR_CERTEZA_Y_UBICACION: Boolean = true

        /** Hidrata un borrador desde su JSON; si no es un objeto devuelve un borrador vacío. */
        fun hidratar(raw: JsonElement?, nuevoId: () -> String): BorradorVisita {
            // Null, arrays and primitives all yield the default draft instead of failing.
            val r = raw as? JsonObject ?: return BorradorVisita()
            return BorradorVisita(
                objetivo = r.texto("objetivo"),
                resumen = r.texto("resumen"),
                hallazgos = (r["hallazgos"] as? JsonArray).orEmpty()
                    .mapNotNull { (it as? JsonObject)?.let { o -> HallazgoBorrador.desde(o, nuevoId) } },
                tareas = tareasDe(r, nuevoId),
                cropSnapshot = r.texto("cropSnapshot"),
                variedad = r.texto("variedad"),
                etapaFenologica = r.texto("etapaFenologica"),
                areaSnapshotHa = r.texto("areaSnapshotHa"),
                loteLabel = r.texto("loteLabel"),
                conflictos = (r["conflictos"] as? JsonArray).orEmpty()
                    .mapNotNull { (it as? JsonObject)?.let { o -> Conflicto.desde(o) } },
            )
        }

        /**
         * Tareas guardadas (`tareas`) o, si no existen, las `recomendaciones` heredadas
         * convertidas en tareas.
         */
        private fun tareasDe(r: JsonObject, nuevoId: () -> String): List<TareaBorrador> {
            (r["tareas"] as? JsonArray)?.let { lista ->
                return lista.mapNotNull { (it as? JsonObject)?.let { o -> TareaBorrador.desde(o, nuevoId) } }
            }
            // Reached only when "tareas" is missing or not an array; an empty "tareas" array still
            // wins, and recomendaciones are then ignored.
            return (r["recomendaciones"] as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }
                .map { rec ->
                    fun dato(clave: String) = rec.texto(clave).trim()
                    val responsable = dato("responsable")
                    // Example: dosisRango "2 L/ha", a blank criterioVerificacion and responsable
                    // "jefe" give "2 L/ha · Responsable: jefe"; blank parts are filtered out so no
                    // stray separators appear.
                    val cuerpo = listOf(
                        dato("dosisRango"),
                        dato("criterioVerificacion"),
                        if (responsable.isNotEmpty()) "Responsable: $responsable" else "",
                    )
                        .filter { it.isNotEmpty() }
                        .joinToString(" · ")
                    // Each converted recommendation gets a fresh id from nuevoId, with accion, the
                    // joined body, "" and fechaSugerida passed positionally after it.
                    TareaBorrador(
                        nuevoId(),
                        dato("accion"),
                        cuerpo,
                        "",
                        dato("fechaSugerida"),
                    )
                }
        }
    }
}
