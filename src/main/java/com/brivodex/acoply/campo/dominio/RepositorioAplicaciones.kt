package com.brivodex.acoply.campo.dominio

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Outbox
import com.brivodex.acoply.campo.dominio.reglas.IntervaloSeguridad
import com.brivodex.acoply.campo.red.jsonCampo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.coroutines.CoroutineContext

/**
 * Lecturas desde las réplicas locales: aplicaciones (servidor + registros locales aún
 * sin subir), catálogo de insumos, mercados, ingredientes y LMR.
 */
class RepositorioAplicaciones(
    private val base: BaseCampo,
    private val contexto: CoroutineContext,
) {
    /**
     * Rows whose text fails to parse as a JSON object are dropped without error, so one corrupt
     * row cannot break the whole list. The flow emits again whenever the query result changes.
     */
    private fun filas(entidad: String): Flow<List<JsonObject>> =
        base.conjuntoTrabajoQueries.deEntidad(entidad)
            .asFlow()
            .mapToList(context = contexto)
            .map { lista ->
                lista.mapNotNull { runCatching { jsonCampo.parseToJsonElement(it.fila).jsonObject }.getOrNull() }
            }

    /** Catálogo de insumos de la organización, ordenado por nombre comercial. */
    fun insumos(orgId: String): Flow<List<Insumo>> = filas("insumos").map { lista ->
        lista.mapNotNull { Insumo.desde(it) }
            .filter { it.orgId == orgId }
            .sortedBy { it.nombreComercial.lowercase() }
    }

    /**
     * Mercados visibles: los globales (`org_id = null`) siempre; los de la
     * organización, si aplica.
     */
    fun mercados(orgId: String): Flow<List<Mercado>> = filas("mercados").map { lista ->
        lista.mapNotNull { Mercado.desde(it) }
            .filter { it.orgId == null || it.orgId == orgId }
            .sortedBy { it.codigo }
    }

    /** Catálogo de ingredientes: los globales y los de la organización. */
    fun ingredientes(orgId: String): Flow<List<IngredienteReferencia>> =
        filas("ingredientes").map { lista ->
            lista.mapNotNull { IngredienteReferencia.desde(it) }
                .filter { it.orgId == null || it.orgId == orgId }
        }

    /** Límites máximos de residuos: los globales y los de la organización. */
    fun lmr(orgId: String): Flow<List<LmrReferencia>> =
        filas("lmr").map { lista ->
            lista.mapNotNull { LmrReferencia.desde(it) }
                .filter { it.orgId == null || it.orgId == orgId }
        }

    /**
     * Aplicaciones de una huerta: la réplica del servidor junto con los registros
     * locales de `aplicacion.registrar` que aún no están en el servidor.
     */
    fun aplicacionesDeHuerta(
        usuario: String,
        huertaId: String,
    ): Flow<List<AplicacionVista>> = combine(
        base.conjuntoTrabajoQueries.deHuerta("aplicaciones", huertaId)
            .asFlow()
            .mapToList(context = contexto),
        base.outboxQueries.deHuerta(usuario, huertaId)
            .asFlow()
            .mapToList(context = contexto),
        filas("insumos"),
    ) { conjuntos, outbox, insumosJson ->
        val nombresInsumos = insumosJson.mapNotNull { Insumo.desde(it) }.associate {
            // If two products share an id, the last one wins.
            it.id to it.nombreComercial
        }
        // Server rows that fail to parse or map are left out of the list.
        val delServidor = conjuntos.mapNotNull {
            runCatching { Aplicacion.desde(jsonCampo.parseToJsonElement(it.fila).jsonObject) }.getOrNull()
        }
        // Other outbox kinds never produce a row here.
        val enVuelo = outbox.filter { it.kind == "aplicacion.registrar" }
        juntar(delServidor, enVuelo, nombresInsumos)
    }

    companion object {
        /**
         * Une el lado servidor con los registros locales en vuelo. La fecha segura
         * se calcula con el PHI si el servidor aún no la devolvió.
         */
        internal fun juntar(
            servidor: List<Aplicacion>,
            locales: List<Outbox>,
            nombres: Map<String, String>,
        ): List<AplicacionVista> {
            // Server rows are never provisional and carry no capture state.
            val vistas = servidor.map { a ->
                AplicacionVista(
                    id = a.id,
                    producto = a.productoId?.let(nombres::get)
                        ?: descripcionIngredientes(a.ingredientesActivos),
                    ingredientes = a.ingredientesActivos,
                    fechaAplicacion = a.fechaAplicacion,
                    phiDias = a.phiDias,
                    fechaSegura = a.fechaSeguraCosecha,
                    fechaEsVistaPrevia = false,
                    captura = null,
                )
            }
            // A local entry whose client_uuid already appears among the server ids is skipped, so
            // an application the server has already replicated is not shown twice. This only works
            // while the server keeps the client_uuid as the application id.
            val idsServidor = servidor.map { it.id }.toSet()
            val pendientes = locales
                .filter { it.client_uuid !in idsServidor }
                .mapNotNull { item ->
                    val payload = runCatching { jsonCampo.parseToJsonElement(item.payload).jsonObject }.getOrNull()
                        ?: return@mapNotNull null
                    // An entry without an application date is dropped, because it can be neither
                    // sorted nor given a safe date.
                    val fecha = payload.texto("fecha_aplicacion") ?: return@mapNotNull null
                    val ingredientes = payload.textos("ingredientes_activos")
                    // A missing or unparsable response counts as no response at all.
                    val respuesta = item.respuesta_servidor?.let {
                        runCatching { jsonCampo.parseToJsonElement(it).jsonObject }.getOrNull()
                    }
                    // While this is null the safe date is computed locally and marked provisional,
                    // even if the item was already uploaded.
                    val segura = respuesta?.texto("fecha_segura_cosecha")
                    // The PHI from the server response wins over the one typed locally, so the
                    // computed date matches what the server will store.
                    val phi = respuesta?.entero("phi_dias") ?: payload.entero("phi_dias")
                    AplicacionVista(
                        id = item.client_uuid,
                        producto = payload.texto("product_id")
                            ?.let(nombres::get)
                            ?: descripcionIngredientes(ingredientes),
                        ingredientes = ingredientes,
                        fechaAplicacion = fecha,
                        phiDias = phi,
                        // Sin fecha del servidor se calcula con el PHI; sin PHI queda en blanco.
                        fechaSegura = segura
                            ?: phi?.let { IntervaloSeguridad.fechaSeguraCosecha(fecha, it.toDouble()) },
                        fechaEsVistaPrevia = segura == null,
                        captura = if (item.subido_en == null) {
                            EstadoCaptura.SIN_SUBIR
                        } else {
                            // Uploaded but not yet in the server replica, so it still shows as
                            // pending.
                            EstadoCaptura.SUBIDA
                        },
                    )
                }
            // Desc por fecha de aplicación y, a igualdad, por identificador.
            return (vistas + pendientes).sortedWith(
                compareByDescending<AplicacionVista> { it.fechaAplicacion }
                    .thenByDescending { it.id },
            )
        }

        /**
         * For example, ["a", " ", "b"] gives "a, b", and an empty or all-blank list gives
         * "Producto sin catálogo".
         */
        private fun descripcionIngredientes(ingredientes: List<String>): String =
            ingredientes.filter { it.isNotBlank() }.joinToString(", ")
                .ifBlank { "Producto sin catálogo" }
    }
}
