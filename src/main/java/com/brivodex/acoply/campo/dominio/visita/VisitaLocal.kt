package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Visita_local
import com.brivodex.acoply.campo.red.jsonCampo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * El modelo de dominio de una visita en el teléfono: la foto del renglón de
 * [Visita_local] con el borrador ya hidratado (ver [BorradorVisita.hidratar])
 * y las evidencias ya como lista de rutas.
 */
data class VisitaLocal(
    val id: String,
    val orgId: String,
    val huertaId: String,
    val usuarioId: String,
    val tipo: TipoVisita,
    val origen: String,
    val borrador: BorradorVisita,
    /** Rutas de los archivos de las tomas. */
    val evidencias: List<String>,
    val estado: EstadoLocal,
    val version: Long,
    val versionEncolada: Long,
    val comandoToma: String,
    val geo: Ubicacion?,
    val creadaEn: String,
    val actualizadaEn: String,
    val cerradaEn: String?,
    val comandoCierre: String? = null,
    /** Secuencia de la toma de este teléfono, o null si no la hay. */
    val secuenciaToma: Long? = null,
) {
    /** Indica si puede recibir captura: solo en estado `capturando`. */
    val editable: Boolean get() = estado == EstadoLocal.CAPTURANDO

    /** Si la versión local avanzó más allá de la última encolada. */
    val hayAvanceSinEncolar: Boolean get() = version > versionEncolada

    /** Todos los archivos que la visita necesita: tomas + fotos de hallazgo. */
    val rutas: List<String> get() = evidencias + borrador.rutasDeHallazgos

    /**
     * desde throws if borrador, or a non-null geo, is not valid JSON, since parseToJsonElement
     * runs unguarded; an unknown tipo falls back to DIAGNOSTICO. rutasDe never throws: invalid
     * text or anything but an array gives an empty list, and null or non-text entries are dropped,
     * so ["a.jpg", null, {}] yields ["a.jpg"].
     */
    companion object {
        /** Hidrata el renglón de la base local al modelo de dominio. */
        fun desde(
            f: Visita_local,
            nuevoId: () -> String,
        ): VisitaLocal = VisitaLocal(
            id = f.visita_id,
            orgId = f.org_id,
            huertaId = f.huerta_id,
            usuarioId = f.usuario_id,
            tipo = TipoVisita.de(f.tipo) ?: TipoVisita.DIAGNOSTICO,
            origen = f.origen,
            borrador = BorradorVisita.hidratar(jsonCampo.parseToJsonElement(f.borrador), nuevoId),
            evidencias = rutasDe(f.evidencias),
            estado = EstadoLocal.de(f.estado),
            version = f.version,
            versionEncolada = f.version_encolada,
            comandoToma = f.comando_toma_uuid,
            geo = f.geo?.let { Ubicacion.desde(jsonCampo.parseToJsonElement(it)) },
            creadaEn = f.creada_en,
            actualizadaEn = f.actualizada_en,
            cerradaEn = f.cerrada_en,
            comandoCierre = f.comando_cierre_uuid,
            secuenciaToma = f.secuencia_toma,
        )

        /** Lee un arreglo JSON de textos; si no lo es, devuelve una lista vacía. */
        internal fun rutasDe(texto: String): List<String> =
            (runCatching { jsonCampo.parseToJsonElement(texto) }
                .getOrNull() as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?: emptyList()
    }
}
