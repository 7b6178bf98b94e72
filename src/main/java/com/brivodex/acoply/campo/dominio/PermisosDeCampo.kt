package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.red.jsonCampo
import kotlinx.serialization.json.jsonObject

/**
 * Permisos vigentes leídos del alcance guardado localmente; las filas
 * que no se pueden interpretar como objeto JSON se ignoran.
 */
class PermisosDeCampo(private val base: BaseCampo) {

    /** Permiso explícito en una organización, si existe. */
    fun en(orgId: String): PermisoEnOrg? =
        PermisoEnOrg.deAlcance(
            base.conjuntoTrabajoQueries
                .deEntidad("alcance").executeAsList()
                .mapNotNull { runCatching { jsonCampo.parseToJsonElement(it.fila).jsonObject }.getOrNull() },
        ).firstOrNull { it.orgId == orgId }

    /** Organizaciones en sólo lectura. */
    fun orgsEnSoloLectura(): Set<String> =
        PermisoEnOrg.deAlcance(
            base.conjuntoTrabajoQueries
                .deEntidad("alcance").executeAsList()
                .mapNotNull { runCatching { jsonCampo.parseToJsonElement(it.fila).jsonObject }.getOrNull() },
        ).filter { it.soloLectura }.map { it.orgId }.toSet()

    /** Resuelve el permiso de una huerta juzgado contra su org. */
    fun decidir(orgId: String, accion: AccionDeCampo, huertaId: String?): Decision =
        en(orgId)?.puede(accion, huertaId) ?: Decision.No(SIN_ALCANCE)

    companion object {
        // decidir returns this refusal whenever en() finds no explicit permission for the org,
        // including when no stored alcance row parses as a JSON object.
        const val SIN_ALCANCE =
            "Sincroniza con señal para saber qué puedes capturar en esta organización."
    }
}
