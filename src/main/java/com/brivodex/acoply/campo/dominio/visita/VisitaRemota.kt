/*
 * Maps a remote visit JSON object into an immutable VisitaRemota, including who holds the visit
 * and its list of findings. Parsing goes through the companion's desde, which reads snake_case
 * keys with the textoONulo and texto helpers and returns null when a required key yields nothing.
 * Findings are parsed one by one and malformed entries are skipped, so one bad finding does not
 * discard the whole visit.
 */
package com.brivodex.acoply.campo.dominio.visita

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Visita técnica leída desde un objeto JSON remoto.
 */
data class VisitaRemota(
    val id: String,
    val orgId: String,
    val huertaId: String,
    val tipo: String,
    val estado: String,
    val agendadaPara: String?,
    val iniciadaEl: String?,
    val realizadaEl: String?,
    val objetivo: String?,
    val resumen: String?,
    val etapaFenologica: String?,
    val evidencias: List<String>,
    val toma: Toma?,
    /** Borrador de la visita, o null. */
    val borrador: JsonElement?,
    /** Hallazgos de la visita. */
    val hallazgos: List<HallazgoRemoto>,
    val actualizadaEl: String?,
    /** Snapshot del cultivo (`crop_snapshot`). */
    val cultivo: String? = null,
) {
    /** La visita está en borrador. */
    val esBorrador: Boolean get() = estado == "draft"

    /**
     * Who holds the visit and from which device, read from the nested toma object; every field may
     * be null.
     */
    data class Toma(
        val dispositivo: String?,
        val porId: String?,
        val porNombre: String?,
        val desde: String?,
    )

    /**
     * One finding; descripcion is read with texto rather than textoONulo, so it is non-null unlike
     * the other descriptive fields.
     */
    data class HallazgoRemoto(
        val id: String,
        val categoria: String?,
        val severidad: String?,
        val descripcion: String,
        val agenteSospechado: String?,
        val certeza: String?,
        val ubicacion: Ubicacion? = null,
    )

    companion object {
        /**
         * Returns null when id, org_id or orchard_id yields null; every other field falls back to
         * null or an empty list.
         */
        fun desde(f: JsonObject): VisitaRemota? {
            val id = f.textoONulo("id") ?: return null
            // A toma value that is not a JSON object, including JSON null, gives toma = null.
            val toma = (f["toma"] as? JsonObject)?.let { t ->
                Toma(
                    dispositivo = t.textoONulo("device_id"),
                    porId = t.textoONulo("por"),
                    porNombre = t.textoONulo("por_nombre"),
                    desde = t.textoONulo("desde"),
                )
            }
            // borrador keeps the raw JSON element, but an explicit JSON null becomes Kotlin null,
            // so an absent key and a null key look the same. In evidence_paths, JsonNull entries
            // and nested arrays or objects are dropped.
            return VisitaRemota(
                id = id,
                orgId = f.textoONulo("org_id") ?: return null,
                huertaId = f.textoONulo("orchard_id") ?: return null,
                tipo = f.texto("visit_type"),
                estado = f.texto("status"),
                agendadaPara = f.textoONulo("scheduled_for"),
                iniciadaEl = f.textoONulo("started_at"),
                realizadaEl = f.textoONulo("performed_at"),
                objetivo = f.textoONulo("objetivo"),
                resumen = f.textoONulo("resumen"),
                cultivo = f.textoONulo("crop_snapshot"),
                etapaFenologica = f.textoONulo("phenological_stage"),
                evidencias = (f["evidence_paths"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
                toma = toma,
                borrador = f["borrador"]?.takeUnless { it is JsonNull },
                hallazgos = (f["hallazgos"] as? JsonArray)?.mapNotNull { h ->
                    val ho = h as? JsonObject ?: return@mapNotNull null
                    // A finding that is not an object or whose id yields null is dropped by
                    // mapNotNull. The geo element is passed as is, possibly null, to
                    // Ubicacion.desde.
                    HallazgoRemoto(
                        id = ho.textoONulo("id") ?: return@mapNotNull null,
                        categoria = ho.textoONulo("categoria"),
                        severidad = ho.textoONulo("severidad"),
                        descripcion = ho.texto("descripcion"),
                        agenteSospechado = ho.textoONulo("suspected_agent"),
                        certeza = ho.textoONulo("certainty"),
                        ubicacion = Ubicacion.desde(ho["geo"]),
                    )
                } ?: emptyList(),
                actualizadaEl = f.textoONulo("updated_at"),
            )
        }
    }
}
