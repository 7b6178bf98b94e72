package com.brivodex.acoply.campo.dominio.visita

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Por_revisar
import com.brivodex.acoply.campo.dominio.RepositorioCampo
import com.brivodex.acoply.campo.dominio.mezcla.Insumo
import com.brivodex.acoply.campo.dominio.sonda.LecturasDeVisita
import com.brivodex.acoply.campo.dominio.sonda.PerfilCalibracion
import com.brivodex.acoply.campo.dominio.sonda.SondaRegistrada
import com.brivodex.acoply.campo.dominio.sonda.UmbralConfigurado
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.coroutines.CoroutineContext

/**
 * Lee de la base las visitas capturadas, sus fotos y lecturas, los insumos
 * de la organización y los rechazos de entrega.
 *
 * The Flow methods re-query and emit again whenever their tables change, mapping on contexto.
 * sondas, calibraciones and umbrales instead run once on the caller's thread.
 */
class RepositorioVisitas(
    private val base: BaseCampo,
    internal val uuid: GeneradorUuidV7,
    private val contexto: CoroutineContext,
    private val miDispositivo: () -> String,
    private val miUsuario: () -> String?,
) {
    /**
     * A getter, so each use reads base.visitaQueries again instead of keeping a copy.
     */
    private val q get() = base.visitaQueries

    // ----- Vistas reactivas -----

    fun visita(id: String): Flow<VisitaLocal?> =
        VisitaFlow(q.una(id).asFlow().mapToOneOrNull(contexto), this)

    fun remota(id: String): Flow<VisitaRemota?> =
        RemotaFlow(
            base.conjuntoTrabajoQueries.una("visitas", id).asFlow()
                .mapToOneOrNull(contexto),
            this,
        )

    fun fotos(visitaId: String): Flow<List<FotoDeVisita>> =
        base.fotoQueries.deVisita(visitaId).asFlow()
            .mapToList(contexto)
            .map { lista -> lista.map(FotoDeVisita::desde) }

    fun foto(fotoId: String): Flow<FotoDeVisita?> = flow {
        base.fotoQueries.una(fotoId).asFlow()
            .mapToOneOrNull(contexto)
            .collect(FotoMapCollector(this))
    }

    /**
     * Counts only this user's photos; fotosPendientesTotales and fotosApartadas count across all
     * users.
     */
    fun fotosDetenidas(usuario: String): Flow<Long> =
        base.fotoQueries.contarDetenidasDeUsuario(usuario).asFlow().mapToOne(contexto)

    fun fotosPendientes(usuario: String): Flow<Long> =
        base.fotoQueries.contarPendientesDeUsuario(usuario).asFlow().mapToOne(contexto)

    fun fotosPendientesTotales(): Flow<Long> =
        base.fotoQueries.contarPendientes().asFlow().mapToOne(contexto)

    fun fotosApartadas(): Flow<Long> =
        base.fotoQueries.contarApartadas().asFlow().mapToOne(contexto)

    fun visitasConAvanceTotales(): Flow<Long> =
        q.contarConAvanceSinEncolar().asFlow().mapToOne(contexto)

    /** Visitas del usuario en captura con avance aún sin encolar, contadas en el momento. */
    fun visitasConAvance(usuario: String): Long =
        q.enCaptura(usuario).executeAsList().count { it.version > it.version_encolada }.toLong()

    fun pendientesDeVisita(visitaId: String): Flow<Long> =
        q.pendientesDeVisita(visitaId).asFlow().mapToOne(contexto)

    /** Situación de la visita según lo local, lo remoto, los comandos sin subir y los rechazos. */
    fun situacion(visitaId: String): Flow<Situacion> =
        combine(
            visita(visitaId),
            remota(visitaId),
            q.comandosDeVisita(visitaId).asFlow().mapToList(contexto),
            q.rechazosDeVisita(visitaId).asFlow().mapToList(contexto),
        ) { local, remota, comandos, rechazos ->
            situacionDe(
                local,
                remota,
                miDispositivo(),
                miUsuario(),
                comandos.any { it.subido_en == null },
                rechazoDeToma(local, rechazos),
            )
        }

    /** Motivo legible del rechazo que quedó sobre el cierre de esta captura, si lo hay. */
    fun cierreRechazado(visitaId: String): Flow<String?> =
        combine(
            visita(visitaId),
            q.rechazosDeVisita(visitaId).asFlow().mapToList(contexto),
        ) { local, rechazos ->
            cierreRechazado(local, rechazos)
        }

    /** Rechazos guardados sobre la visita, como texto legible. */
    fun rechazos(visitaId: String): Flow<List<String>> =
        RechazosFlow(
            q.rechazosDeVisita(visitaId).asFlow()
                .mapToList(contexto),
        )

    /** Visitas del huerto: lo encontrado en el servidor + lo capturado acá. */
    fun deHuerta(usuario: String, huertaId: String): Flow<List<ResumenVisita>> {
        return combine(
            base.conjuntoTrabajoQueries.deHuerta("visitas", huertaId).asFlow().mapToList(contexto),
            q.deHuerta(usuario, huertaId).asFlow().mapToList(contexto),
            base.outboxQueries.deHuerta(usuario, huertaId).asFlow().mapToList(contexto),
            base.porRevisarQueries.deHuerta(usuario, huertaId).asFlow().mapToList(contexto),
        ) { conjunto, locales, outbox, porRevisar ->
            val remotas = conjunto
                .mapNotNull { fila -> VisitaRemota.desde(json(fila.fila)) }
                .associateBy { it.id }
            // Only visits captured on this phone; the remote ones come from the conjunto de
            // trabajo above.
            val locs = locales.map { VisitaLocal.desde(it, DeHuertaLocUuid(uuid)) }.associateBy { it.id }
            // Read once per recomputation so every summary in the list uses the same device.
            val miDisp = miDispositivo()
            (remotas.keys + locs.keys).map { id ->
                val local = locs[id]
                val remota = remotas[id]
                // A command belongs to the visit when its client_uuid is the visit id, or when its
                // payload text contains exactly "visit_id":"<id>". A payload serialized with
                // whitespace around the colon won't match.
                val pendientes = outbox.filter { it.client_uuid == id || it.payload.contains("\"visit_id\":\"$id\"") }
                // Rechazos are matched by the same text rule as the outbox commands above.
                val recha = porRevisar.filter { it.client_uuid == id || it.payload.contains("\"visit_id\":\"$id\"") }
                // tipo comes from the local capture first, then from the remote row, and is
                // empty when neither has one.
                ResumenVisita(
                    id = id,
                    tipo = local?.tipo?.clave ?: remota?.tipo ?: "",
                    remota = remota,
                    local = local,
                    situacion = situacionDe(local, remota, miDisp, miUsuario(), pendientes.any { it.subido_en == null }, rechazoDeToma(local, recha)),
                    pendientes = pendientes.count { it.subido_en == null }.toLong(),
                )
            }.sortedWith(DeHuertaThenByDescending(DeHuertaCompareBy(this@RepositorioVisitas)))
        }
    }

    /** Visitas sin huerto asignado, marcando las de organizaciones dentro del alcance. */
    fun sinHuerta(usuario: String): Flow<List<VisitaSinHuerta>> = combine(
        q.sinHuerta(usuario, "huertas").asFlow().mapToList(contexto),
        base.conjuntoTrabajoQueries.deEntidad("alcance").asFlow().mapToList(contexto),
    ) { locales, alcance ->
        val mios = alcance.mapNotNull { it.org_id }.toSet()
        // The flag is true only when the visit's org_id appears among the org_ids in the alcance
        // rows.
        locales.map { VisitaSinHuerta(VisitaLocal.desde(it, SinHuertaUuidSupplier(uuid)), it.org_id in mios) }
    }

    fun lecturas(visitaId: String): Flow<List<LecturaDeVisita>> =
        q.lecturasDeVisita(visitaId).asFlow()
            .mapToList(contexto)
            .map { outbox ->
                outbox.map { entrada ->
                    val rec = json(entrada.payload)
                    LecturaDeVisita(
                        clientUuid = entrada.client_uuid,
                        valores = LecturasDeVisita.valoresDe(rec),
                        estado = LecturasDeVisita.estadoDe(rec),
                        notas = LecturasDeVisita.notasDe(rec),
                        subida = entrada.subido_en != null,
                        capturadaEn = entrada.captured_at,
                        estabilizada = LecturasDeVisita.estabilizadaDe(rec)
                    )
                }
            }

    fun insumos(orgId: String): Flow<List<Insumo>> =
        base.conjuntoTrabajoQueries.deEntidad("insumos").asFlow()
            .mapToList(contexto)
            .map { lista ->
                lista.mapNotNull { Insumo.desde(json(it.fila)) }
                    .filter { it.orgId == null || it.orgId == orgId }
                    .sortedBy { it.nombreComercial.lowercase() }
            }

    /** Sondas activas de la organización, leídas del conjunto de trabajo. */
    fun sondas(orgId: String): List<SondaRegistrada> =
        base.conjuntoTrabajoQueries.deEntidad("sondas").executeAsList()
            .mapNotNull { SondaRegistrada.desde(json(it.fila)) }
            .filter { it.orgId == orgId && it.activa }

    /**
     * Perfiles de calibración aplicables: los de la organización y los globales
     * (sin organización).
     */
    fun calibraciones(orgId: String): List<PerfilCalibracion> =
        base.conjuntoTrabajoQueries.deEntidad("calibraciones").executeAsList()
            .mapNotNull { PerfilCalibracion.desde(json(it.fila)) }
            .filter { it.orgId == null || it.orgId == orgId }

    /**
     * Umbrales de alerta aplicables: los de la organización y los globales.
     */
    fun umbrales(orgId: String): List<UmbralConfigurado> =
        base.conjuntoTrabajoQueries.deEntidad("umbrales_sensor").executeAsList()
            .mapNotNull { UmbralConfigurado.desde(json(it.fila)) }
            .filter { it.orgId == null || it.orgId == orgId }

    /**
     * Sugerencias armadas con las visitas de la organización del conjunto de trabajo.
     */
    fun sugerencias(orgId: String): Flow<Sugerencias> =
        SugerenciasFlow(
            base.conjuntoTrabajoQueries.deEntidad("visitas")
                .asFlow()
                .mapToList(contexto),
            this,
            orgId,
        )

    /**
     * Etapas fenológicas de un cultivo, leídas del conjunto de trabajo.
     */
    fun etapas(cultivo: String?): Flow<List<EtapaFenologica>> =
        EtapasMapFlow(
            base.conjuntoTrabajoQueries.deEntidad("etapas_fenologicas")
                .asFlow()
                .mapToList(contexto),
            cultivo,
            this,
        )

    /** Etapa registrada en una visita anterior de la huerta, del conjunto de trabajo
     *  local, así que sirve sin red. */
    fun etapaPrevia(huertaId: String, visitaId: String): Flow<String?> =
        EtapaPreviaMapFlow(
            base.conjuntoTrabajoQueries.deHuerta("visitas", huertaId).asFlow()
                .mapToList(contexto),
            this,
            visitaId,
        )

    /**
     * These two command kinds count as a toma of the visit even when the rechazo motivo is outside
     * MOTIVOS_DE_TOMA.
     */
    private fun esToma(kind: String) = kind == "visita.crear" || kind == "visita.tomar"

    /** Motivo legible del rechazo sobre la toma de la visita, si lo hay. */
    private fun rechazoDeToma(local: VisitaLocal?, rechazos: List<Por_revisar>): String? =
        rechazos.firstOrNull { r ->
            (local == null || deEstaCaptura(local, r)) &&
                (r.motivo in MOTIVOS_DE_TOMA || esToma(r.kind))
        }?.let { RepositorioCampo.motivoLegible(it.motivo, it.respuesta_servidor) }

    /**
     * Lower values sort first in deHuerta, so visits in capture lead and history trails. Ties then
     * fall to the newest date (DeHuertaThenByDescending).
     */
    internal fun orden(s: Situacion): Int = when (s) {
        Situacion.EnCaptura -> 0
        is Situacion.Perdida -> 1
        Situacion.Tomable -> 2
        is Situacion.TomadaPorOtro -> 3
        is Situacion.CerradaEnElTelefono -> 4
        Situacion.Historial -> 5
    }

    /**
     * Blank entries are dropped and the rest are counted by trimmed text, so "poda" and "poda "
     * add up together. Only the 8 most frequent are kept. For example, ["a", "a ", " ", "b"] gives
     * ["a", "b"].
     */
    internal fun masUsadas(xs: List<String>): List<String> =
        xs.filter { it.isNotBlank() }
            .groupingBy { it.trim() }.eachCount()
            .entries.sortedByDescending { it.value }
            .take(8).map { it.key }

    /**
     * Throws on malformed text or on a value that isn't a JSON object. A bad row therefore fails
     * the whole flow; the null from desde only covers rows that do parse.
     */
    internal fun json(texto: String): JsonObject = jsonCampo.parseToJsonElement(texto).jsonObject

    companion object {
        /** Motivos de revisión que indican que la toma de la visita fue rechazada. */
        val MOTIVOS_DE_TOMA = setOf(
            "visita_no_tomada",
            "visita_tomada_por_otro",
            "visita_no_editable",
            "org_fuera_de_alcance",
        )

        /**
         * Si el rechazo guardado corresponde a esta captura: por secuencia cuando ambas
         * la tienen; si no, comparando el uuid del comando con el de la toma.
         */
        internal fun deEstaCaptura(local: VisitaLocal, r: Por_revisar): Boolean {
            val ruedaToma = local.secuenciaToma
            val ruedaRechazo = r.secuencia
            return if (ruedaToma != null && ruedaRechazo != null) {
                // When both have a sequence, rechazos from earlier tomas are ignored. With toma
                // sequence 3, a rechazo at 2 gives false and one at 3 or 4 gives true.
                ruedaRechazo >= ruedaToma
            } else {
                // Compares the ids as text, so a rechazo counts when its command uuid sorts at or
                // after the toma's uuid. This follows capture order only while the generated uuids
                // sort by creation time.
                r.client_uuid >= local.comandoToma
            }
        }
    }
}
