/*
 * Builds reactive views of the local database for the field screens: catalog rows stored as JSON
 * text, outbox counts and lists, and captures held for review. Each query becomes a Flow that runs
 * on `contexto` and re-emits when its table changes. Rows are parsed through `json` and mapped to
 * domain objects. The review list combines review rows with the user's pending outbox to work out
 * dependency counts, and the per-orchard list merges outbox and review rows. `archivar` is the
 * only write, and `motivoLegible` turns quarantine codes into display text.
 */
package com.brivodex.acoply.campo.dominio

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.brivodex.acoply.campo.contrato.ContratoSync
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sync.CapturasNoEntregadas
import com.brivodex.acoply.campo.sync.DependenciasDePorRevisar
import com.brivodex.acoply.campo.util.Reloj
import com.brivodex.acoply.campo.util.iso
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Lectura reactiva de lo que el campo muestra (catálogo + outbox), hecha desde la base local. Las
 * queries emiten de nuevo cuando cambia su tabla.
 */
class RepositorioCampo(
    private val base: BaseCampo,
    private val reloj: Reloj,
    /** Contexto en que corren las lecturas. */
    private val contexto: CoroutineContext,
) {
    /**
     * Rows that `Huerta.desde` cannot map are dropped by `mapNotNull`. Sorting uses lowercased
     * names, so "alamo" and "Arce" order alphabetically regardless of case.
     */
    fun huertas(): Flow<List<Huerta>> =
        base.conjuntoTrabajoQueries.deEntidad("huertas")
            .asFlow()
            .mapToList(contexto)
            .map { filas -> filas.mapNotNull { Huerta.desde(json(it.fila)) }.sortedBy { it.nombre.lowercase() } }

    /**
     * Emits null both when no row has this id and when `Huerta.desde` returns null for the row's
     * JSON.
     */
    fun huerta(id: String): Flow<Huerta?> =
        base.conjuntoTrabajoQueries.una("huertas", id)
            .asFlow()
            .mapToOneOrNull(contexto)
            .map { fila -> fila?.let { Huerta.desde(json(it.fila)) } }

    /**
     * Keeps the stored row order and silently skips rows that `OrgAlcance.desde` rejects.
     */
    fun alcance(): Flow<List<OrgAlcance>> =
        base.conjuntoTrabajoQueries.deEntidad("alcance")
            .asFlow()
            .mapToList(contexto)
            .map { filas -> filas.mapNotNull { OrgAlcance.desde(json(it.fila)) } }

    /**
     * Rows without a "tipo" text are skipped. `distinct` keeps the first occurrence, so two rows
     * with the same tipo yield one entry.
     */
    fun tiposDeLabor(): Flow<List<String>> =
        base.conjuntoTrabajoQueries.deEntidad("tipos_labor")
            .asFlow()
            .mapToList(contexto)
            .map { filas -> filas.mapNotNull { json(it.fila).texto("tipo") }.distinct() }

    fun pendientes(usuario: String): Flow<Long> =
        base.outboxQueries.contarPendientesDeUsuario(usuario).asFlow().mapToOne(contexto)

    /**
     * Counts pending outbox rows that belong to users other than `usuario`; `pendientesTotales`
     * counts them without any user filter.
     */
    fun pendientesDeOtros(usuario: String): Flow<Long> =
        base.outboxQueries.contarPendientesDeOtros(usuario).asFlow().mapToOne(contexto)

    fun pendientesTotales(): Flow<Long> =
        base.outboxQueries.contarPendientes().asFlow().mapToOne(contexto)

    /**
     * Derived from `listaPorRevisar`, so archived captures with no dependents are excluded, and
     * the count matches the visible list rather than the raw table.
     */
    fun porRevisarAbiertos(usuario: String): Flow<Long> =
        listaPorRevisar(usuario)
            .map { it.size.toLong() }

    /**
     * Every row here is shown as SIN_SUBIR, with the last error as its note and the attempt count
     * carried through.
     */
    fun listaPendientes(usuario: String): Flow<List<CapturaVista>> =
        base.outboxQueries.pendientesDeUsuario(usuario)
            .asFlow()
            .mapToList(contexto)
            .map { filas ->
                filas.map {
                    CapturaVista(
                        clientUuid = it.client_uuid,
                        kind = it.kind,
                        resumen = it.resumen,
                        capturadaEn = it.captured_at,
                        estado = EstadoCaptura.SIN_SUBIR,
                        nota = it.ultimo_error,
                        intentos = it.intentos,
                    )
                }
            }

    /**
     * Re-runs whenever either the review table or the user's outbox changes. The visit lookup
     * inside the graph builder queries synchronously, which is why the whole block is moved onto
     * `contexto` by `flowOn`.
     */
    fun listaPorRevisar(usuario: String): Flow<List<CapturaVista>> =
        combine(
            base.porRevisarQueries.deUsuario(usuario).asFlow().mapToList(contexto),
            base.outboxQueries.pendientesDeUsuario(usuario).asFlow().mapToList(contexto),
        ) { porRevisar, outbox ->
            // Grafo de bloqueos de las retenidas; las visitas se resuelven a la toma que las originó.
            val grafo = DependenciasDePorRevisar.bloqueos(porRevisar) { base.visitaQueries.una(it).executeAsOneOrNull()?.comando_toma_uuid }
            // Collects the uuids that appear in any value list of the blocking graph; only these
            // can be marked as apartable.
            val esBase = grafo.values.flatten().mapTo(mutableSetOf()) { it.clientUuid }
            // For each pending outbox row, `bloqueoDe` finds the retained capture it waits behind,
            // if any, and counts are grouped by that uuid. Example: two outbox rows blocked by A
            // give `dependientesPorBase[A] = 2`.
            val dependientesPorBase = outbox.mapNotNull {
                DependenciasDePorRevisar.bloqueoDe(it.kind, it.client_uuid, it.payload, it.secuencia, grafo)?.clientUuid
            }.groupingBy { it }.eachCount()
            // Las archivadas solo siguen visibles mientras tengan dependientes en la outbox.
            porRevisar.filter { it.archivado_en == null || (dependientesPorBase[it.client_uuid] ?: 0) > 0 }.map {
                // `esperanDetras` shows that count. It is also what keeps an archived capture in
                // the list.
                CapturaVista(
                    clientUuid = it.client_uuid,
                    kind = it.kind,
                    resumen = it.resumen,
                    capturadaEn = it.captured_at,
                    estado = EstadoCaptura.POR_REVISAR,
                    nota = motivoLegible(it.motivo, it.respuesta_servidor),
                    motivo = it.motivo,
                    esperanDetras = dependientesPorBase[it.client_uuid] ?: 0,
                    archivada = it.archivado_en != null,
                    // Apartable solo si el motivo lo permite y la captura figura como base en el grafo.
                    apartable = CapturasNoEntregadas.sePuedeApartar(it.kind, it.motivo, it.respuesta_servidor) &&
                        it.client_uuid in esBase,
                )
            }
        }.flowOn(contexto)

    /**
     * Capturas de una huerta: las de la outbox (subidas o no) más las retenidas por revisar.
     */
    fun capturasDeHuerta(usuario: String, huertaId: String): Flow<List<CapturaVista>> =
        combine(
            base.outboxQueries.deHuerta(usuario, huertaId).asFlow().mapToList(contexto),
            base.porRevisarQueries.deHuerta(usuario, huertaId).asFlow().mapToList(contexto),
        ) { outbox, porRevisar ->
            val deOutbox = outbox.map {
                // A row that is in the outbox but has `subido_en` set counts as uploaded;
                // otherwise it is shown as not yet uploaded.
                CapturaVista(
                    clientUuid = it.client_uuid,
                    kind = it.kind,
                    resumen = it.resumen,
                    capturadaEn = it.captured_at,
                    estado = if (it.subido_en == null) EstadoCaptura.SIN_SUBIR else EstadoCaptura.SUBIDA,
                    nota = it.ultimo_error,
                    intentos = it.intentos,
                )
            }
            // Review rows carry no attempt count and no archive or apartable flags here, so those
            // fields keep their defaults.
            val deBandeja = porRevisar.map {
                CapturaVista(
                    clientUuid = it.client_uuid,
                    kind = it.kind,
                    resumen = it.resumen,
                    capturadaEn = it.captured_at,
                    estado = EstadoCaptura.POR_REVISAR,
                    nota = motivoLegible(it.motivo, it.respuesta_servidor),
                    motivo = it.motivo,
                )
            }
            // Orden descendente por identificador.
            (deOutbox + deBandeja).sortedByDescending { it.clientUuid }
        }

    /**
     * Stamps the current clock time in ISO form, scoped to both the capture and the user.
     */
    fun archivar(usuario: String, clientUuid: String) {
        base.porRevisarQueries.archivar(iso(reloj.ahora()), clientUuid, usuario)
    }

    /**
     * Every catalog row is expected to hold a JSON object in its text column.
     */
    private fun json(contenido: String) = jsonCampo.parseToJsonElement(contenido).jsonObject

    companion object {
        /**
         * Shown for the "llamada_rechazada" code in place of any server message.
         */
        const val TEXTO_LLAMADA_RECHAZADA =
            "El servidor no aceptó esta captura, aunque lo demás sí subió. Toca " +
                "«Reintentar»; si vuelve a pasar, avisa a soporte."

        /** Texto humano para el motivo de cuarentena (no el código técnico). */
        fun motivoLegible(codigo: String?, servidor: String?): String {
            if (codigo == "llamada_rechazada") return TEXTO_LLAMADA_RECHAZADA
            // Any parse failure of the stored server response, or a missing "mensaje", yields null
            // rather than an exception.
            val mensajeServidor = servidor
                ?.let { runCatching { jsonCampo.parseToJsonElement(it).jsonObject.texto("mensaje") }.getOrNull() }
            val porOmision = ContratoSync.Motivos.textoPorOmision(codigo)
            // For this code, the server message is shown without the code suffix; only when it is
            // absent does the fixed sentence apply.
            if (codigo == "dependia_de_un_rechazo") {
                return mensajeServidor ?: "No se mandó: dependía de una captura que el servidor no aceptó."
            }
            // Example: the message "Fuera de rango" with code "x" gives "Fuera de rango (x)". A
            // blank or missing message falls back to the contract's default text for the code.
            return if (!mensajeServidor.isNullOrBlank()) "$mensajeServidor ($codigo)" else porOmision
        }
    }
}
