/*
 * Builds observable views of a garden's tasks by combining three local tables: the synced working
 * set, the outbox of pending changes and the queue of rejected changes. Every time any of those
 * queries changes, the task rows are re-parsed, merged with the user's local state changes and
 * server rejections by `VistaTareas`, then sorted. The open-task count and the organization
 * permissions are derived from the same flows. The companion helpers turn raw outbox and review
 * rows into the domain types that merge uses.
 */
package com.brivodex.acoply.campo.dominio

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Outbox
import com.brivodex.acoply.campo.datos.Por_revisar
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.red.jsonCampo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.jsonObject
import kotlin.coroutines.CoroutineContext

class RepositorioTareas(
    private val base: BaseCampo,
    private val contexto: CoroutineContext,
) {
    /**
     * `combine` emits again whenever any of the three queries emits, so a local edit or a
     * rejection updates the list without waiting for a sync. Working-set rows whose JSON fails to
     * parse are silently dropped.
     */
    fun tareasDeHuerta(usuario: String, huertaId: String, hoy: () -> LocalDate): Flow<List<TareaVista>> =
        combine(
            base.conjuntoTrabajoQueries.deHuerta("tareas", huertaId)
                .asFlow().mapToList(contexto),
            base.outboxQueries.deHuerta(usuario, huertaId)
                .asFlow().mapToList(contexto),
            base.porRevisarQueries.deHuerta(usuario, huertaId)
                .asFlow().mapToList(contexto),
        ) { conjuntos, colaEnviar, colaRevisar ->
            val tareas = conjuntos.mapNotNull { fila ->
                runCatching { Tarea.desde(jsonCampo.parseToJsonElement(fila.fila).jsonObject) }.getOrNull()
            }
            val cambios = cambiosLocales(colaEnviar)
            val rechazos = rechazos(colaRevisar)
            val vistas = tareas.map {
                // `hoy` is called once per task on every emission, so a date change between
                // emissions is picked up. Tasks with no rejection get null.
                VistaTareas.de(it, cambios, rechazos[it.id], hoy())
            }
            VistaTareas.ordenar(vistas)
        }

    /**
     * Recomputes over the full merged view, so the count reflects pending local changes too.
     */
    fun abiertasDeHuerta(usuario: String, huertaId: String, hoy: () -> LocalDate): Flow<Int> =
        tareasDeHuerta(usuario, huertaId, hoy).map { vistas ->
            vistas.count { esTareaAbierta(it.estado) }
        }

    /**
     * Permisos por organización, observables, leídos de las filas
     * `alcance` del conjunto de trabajo.
     */
    fun permisos(): Flow<List<PermisoEnOrg>> =
        base.conjuntoTrabajoQueries.deEntidad("alcance")
            .asFlow().mapToList(contexto)
            .map { filas ->
                PermisoEnOrg.deAlcance(
                    filas.mapNotNull { fila ->
                        runCatching { jsonCampo.parseToJsonElement(fila.fila).jsonObject }.getOrNull()
                    },
                )
            }

    internal companion object {
        /**
         * Only `tarea.estado` entries count. A row is skipped when its payload isn't JSON, lacks
         * `task_id` or `estado`, or has an estado `EstadoTarea.de` rejects.
         * `actualizadaEnServidor` is null when there is no server response or it doesn't parse.
         */
        internal fun cambiosLocales(outbox: List<Outbox>): List<CambioLocalTarea> =
            outbox
                .filter { it.kind == "tarea.estado" }
                .mapNotNull { fila ->
                    val payload = runCatching {
                        jsonCampo.parseToJsonElement(fila.payload).jsonObject
                    }.getOrNull() ?: return@mapNotNull null
                    CambioLocalTarea(
                        clientUuid = fila.client_uuid,
                        tareaId = payload.texto("task_id") ?: return@mapNotNull null,
                        estado = EstadoTarea.de(payload.texto("estado") ?: return@mapNotNull null)
                            ?: return@mapNotNull null,
                        motivo = payload.texto("motivo"),
                        subido = fila.subido_en != null,
                        actualizadaEnServidor = fila.respuesta_servidor?.let {
                            runCatching { jsonCampo.parseToJsonElement(it).jsonObject }.getOrNull()
                        }?.texto("updated_at"),
                        secuencia = fila.secuencia,
                    )
                }

        /**
         * Rows are sorted by `secuencia`, with nulls first, then by `client_uuid`. `toMap` keeps
         * the last pair per task, so for one task with rejections at secuencia 3 and 7, the one at
         * 7 wins, and any sequenced row overrides a null one.
         */
        internal fun rechazos(porRevisar: List<Por_revisar>): Map<String, RechazoTarea> =
            porRevisar
                .filter { it.kind == "tarea.estado" }
                .sortedWith(compareBy<Por_revisar, Long?>(nullsFirst(naturalOrder())) { it.secuencia }.thenBy { it.client_uuid })
                .mapNotNull { fila ->
                    val payload = runCatching {
                        jsonCampo.parseToJsonElement(fila.payload).jsonObject
                    }.getOrNull() ?: return@mapNotNull null
                    (payload.texto("task_id") ?: return@mapNotNull null) to RechazoTarea(
                        clientUuid = fila.client_uuid,
                        texto = RepositorioCampo.motivoLegible(fila.motivo, fila.respuesta_servidor),
                        secuencia = fila.secuencia,
                    )
                }.toMap()
    }
}
