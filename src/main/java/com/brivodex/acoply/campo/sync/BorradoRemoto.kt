package com.brivodex.acoply.campo.sync

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Visita_local
import com.brivodex.acoply.campo.dominio.OrgAlcance
import com.brivodex.acoply.campo.dominio.visita.CapturaDeVisitas
import com.brivodex.acoply.campo.dominio.visita.VisitaLocal
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.Reloj
import com.brivodex.acoply.campo.util.iso
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Borra del teléfono **lo de una organización** a la que ya no se tiene
 * acceso.
 *
 * Nada sin subir se descarta: toda captura encolada para una organización
 * que ya no está en el alcance se mueve a `org_fuera_de_alcance` con el
 * motivo pegado, y las fotos sin subir se anotan para revisión.
 */
class BorradoRemoto(
    private val base: BaseCampo,
    private val reloj: Reloj,
    private val uuid: GeneradorUuidV7 = GeneradorUuidV7({ reloj.ahora().toEpochMilliseconds() }),
) {
    /**
     * Lo que hizo esta pasada: [bajas] son las organizaciones retiradas,
     * [altas] las que llegan nuevas respecto al conjunto anterior (vacío si
     * no había conjunto) y [reencoladas] lo que volvió a la cola de las
     * organizaciones que regresaron al alcance.
     */
    data class CambioDeAlcance(
        val bajas: List<BajaDeAlcance>,
        val altas: Set<String>,
        val reencoladas: Int = 0,
    )

    private val reintentos = Reintentos(base, reloj)

    /**
     * Procesa un alcance recién recibido contra el conjunto `alcance`
     * guardado: retira las organizaciones que ya no vienen, calcula las
     * altas y devuelve a la cola lo de las que volvieron.
     */
    internal fun alRecibirAlcance(usuario: String, nuevo: List<JsonObject>): CambioDeAlcance {
        /**
         * Rows that fail to parse are skipped, so an org whose stored row is unreadable is never
         * retired in this pass.
         */
        val conjuntoAnterior = base.conjuntoTrabajoQueries.deEntidad("alcance")
            .executeAsList().mapNotNull {
                runCatching { OrgAlcance.desde(jsonCampo.parseToJsonElement(it.fila).jsonObject) }.getOrNull()
            }
        /**
         * Entries with no org_id, or a null or non-primitive one, are dropped. An empty `nuevo`
         * therefore retires every org in the previous set.
         */
        val altas = nuevo.mapNotNull { (it["org_id"] as? JsonPrimitive)?.contentOrNull }.toSet()

        // Retiro: la org dejó de estar en el alcance.
        val bajas = conjuntoAnterior.filter { it.orgId !in altas }
            .map { retirar(usuario, it.orgId, it.nombre) }

        // Altas: sin conjunto anterior no se cuenta ninguna.
        val ganadas = if (conjuntoAnterior.isEmpty()) emptySet() else altas - conjuntoAnterior.map { it.orgId }.toSet()

        // Cada org del alcance recupera lo que se le retiró antes.
        val reencoladas = altas.sumOf { regresar(usuario, it) }
        /**
         * The `altas` field receives `ganadas`, not `altas`. On the first pass, with no previous
         * set, it is always empty.
         */
        return CambioDeAlcance(bajas, ganadas, reencoladas)
    }

    /** Lo que va de vuelta a su carril al volver el alcance de una org. */
    private fun regresar(usuario: String, orgId: String): Int {
        // This runs for every org in the new scope, including ones that never left. The
        // pending-return check keeps those from reaching `Reintentos`.
        val q = base.borradoRemotoQueries
        // Sin bajas pendientes de regreso no hay nada que devolver.
        if (q.bajasSinRegreso(usuario, orgId).executeAsOne() == 0L) return 0
        return reintentos.alVolverAlAlcance(usuario, orgId)
    }

    /**
     * ¿Hay alguna huerta del alcance que no esté en el conjunto local de
     * huertas?
     */
    internal fun faltanHuertasDelAlcance(): Boolean {
        val q = base.conjuntoTrabajoQueries
        // This uses the same tolerant parsing as `alRecibirAlcance`, so an unreadable scope row
        // adds no orchards.
        val reclamadas = q.deEntidad("alcance").executeAsList()
            .mapNotNull {
                runCatching { OrgAlcance.desde(jsonCampo.parseToJsonElement(it.fila).jsonObject) }.getOrNull()
            }
            .flatMap { it.huertas }
            .toSet()
        if (reclamadas.isEmpty()) return false // sin huertas en el alcance no falta ninguna
        // An orchard counts as present if its id appears among the local "huertas" rows.
        val locales = q.deEntidad("huertas").executeAsList().map { it.id }.toSet()
        return (reclamadas - locales).isNotEmpty()
    }

    // The order matters. Visit progress is queued first, so it is counted and moved to review in
    // step 4 together with the other pending captures. Rows are counted before they are deleted.
    private fun retirar(usuario: String, orgId: String, nombre: String?): BajaDeAlcance {
        val q = base.borradoRemotoQueries
        val ahora = iso(reloj.ahora())
        // Captures get the message without `deFotos`. Photos get their own wording through
        // `mensaje(nombre, true)`.
        val razon = mensaje(nombre)

        // 1) Los avances de visitas de esa org se encolan antes del retiro.
        encolarAvancesDeVisitas(usuario, orgId)

        // 2) Las fotos sin subir de esa org se anotan para revisión,
        //    agrupadas por visita.
        val fotos = fotosAPorRevisar(usuario, orgId, mensaje(nombre, true), ahora)

        // 3) El conteo se captura ANTES del borrado.
        val filas = q.contarConjuntoDeOrg(orgId).executeAsOne()
        q.borrarConjuntoDeOrg(orgId)

        // 4) Las capturas encoladas NO se pierden: salen de la cola hacia
        //    revisión, con el motivo pegado a cada una.
        val capturas = q.contarPendientesDeOrg(usuario, orgId).executeAsOne()
        // The move must come before `quitarPendientesDeOrg`. The other way round, the captures
        // would leave the queue with nothing copied to review.
        q.moverPendientesDeOrg(
            motivo = "org_fuera_de_alcance",
            respuesta_servidor = razon.toString(),
            rechazado_en = ahora,
            usuario_id = usuario,
            org_id = orgId,
        )
        q.quitarPendientesDeOrg(usuario, orgId)
        q.borrarAcusesDeOrg(usuario, orgId)
        // This row records the counts shown later by `sinVer`, and it is the kind of record
        // `bajasSinRegreso` looks for when the org returns.
        q.anotarBaja(usuario, orgId, nombre, ahora, filas, capturas, fotos)
        return BajaDeAlcance(orgId, nombre, filas, capturas, ahora, fotos)
    }

    /** Encola el avance de cada visita de esa org que lo tenga. */
    private fun encolarAvancesDeVisitas(usuario: String, orgId: String) {
        base.visitaQueries.conAvanceDeOrg(usuario, orgId).executeAsList()
            .forEach { encolarAvanceDeVisita(base, uuid, it) }
    }

    /**
     * Anota las fotos sin subir de la org para revisión como UNA fila por
     * visita (`kind = fotos_de_visita`) y las marca por revisar con el
     * mensaje de [respuesta]. Devuelve cuántas fotos eran.
     */
    private fun fotosAPorRevisar(
        usuario: String,
        orgId: String,
        respuesta: JsonObject,
        ahora: String,
    ): Long {
        val q = base.borradoRemotoQueries
        val fotos = base.fotoQueries.sinSubirDeOrg(usuario, orgId).executeAsList()
        if (fotos.isEmpty()) return 0

        // Photos are grouped by visit: three photos of visit A and one of visit B give two review
        // rows, "3 fotos…" and "1 foto…", and the method returns 4.
        fotos.groupBy { it.visita_id }.forEach { (visitaId, lote) ->
            val huertaId = base.visitaQueries.una(visitaId).executeAsOneOrNull()?.huerta_id
            val cantidad = lote.size
            // The kind literal here must stay equal to `KIND_FOTOS_DE_VISITA`.
            q.anotarFotosARevisar(
                uuid.nuevo(),
                "fotos_de_visita",
                orgId,
                usuario,
                lote.minOf { it.creada_en }, // la foto más antigua del lote
                1L, // una fila por visita
                buildJsonObject {
                    put("visit_id", visitaId)
                    put("fotos", buildJsonArray {
                        lote.forEach { f ->
                            add(buildJsonObject {
                                put("foto_id", f.foto_id); put("ruta", f.ruta)
                                put("sha256", f.sha256); put("bytes", f.bytes)
                            })
                        }
                    })
                }.toString(),
                "${if (cantidad == 1) "1 foto" else "$cantidad fotos"} de visita sin subir · " +
                    (huertaId?.let { CapturaDeVisitas.nombreDeHuerta(base, it) } ?: "huerta"),
                huertaId,
                "org_fuera_de_alcance",
                respuesta.toString(),
                ahora,
                visitaId,
            )
        }
        // Las fotos quedan por revisar con el texto del mensaje.
        val voz = (respuesta["mensaje"] as? JsonPrimitive)?.contentOrNull
        // Photos are marked only after their review rows are written. `voz` is the "mensaje" text,
        // which `mensaje` always sets.
        base.fotoQueries.aPorRevisarDeOrg(
            ultimo_error = voz,
            ultimo_intento = ahora,
            usuario_id = usuario,
            org_id = orgId,
        )
        // This is the number of photos, not the number of review rows written.
        return fotos.size.toLong()
    }

    /** Las bajas que el usuario aún no ha visto. */
    fun sinVer(usuario: String, contexto: CoroutineContext): Flow<List<BajaDeAlcance>> =
        base.borradoRemotoQueries.sinVer(usuario).asFlow()
            .mapToList(contexto)
            .map { filas ->
                filas.map {
                    BajaDeAlcance(
                        orgId = it.org_id,
                        nombre = it.org_nombre,
                        filasBorradas = it.filas_borradas,
                        capturasARevisar = it.capturas_a_revisar,
                        ocurridaEn = it.ocurrida_en,
                        fotosARevisar = it.fotos_a_revisar,
                    )
                }
            }

    /** Marca como vistas las bajas del usuario. */
    fun marcarVistas(usuario: String) {
        // Every unseen baja of the user is marked with the same current timestamp.
        base.borradoRemotoQueries.marcarVistas(iso(reloj.ahora()), usuario)
    }

    companion object {
        /** Kind de los lotes de revisión que siembra el retiro. */
        const val KIND_FOTOS_DE_VISITA = "fotos_de_visita"

        /**
         * El motivo pegado a lo que SOBREVIVIÓ al retiro: le dice a quien
         * lo revisa qué pasó. `origen = "telefono"` marca que lo generó el
         * teléfono.
         */
        internal fun mensaje(nombre: String?, deFotos: Boolean = false): JsonObject = buildJsonObject {
            // With no name, a generic phrase replaces the quoted org name.
            val org = nombre?.let { "«$it»" } ?: "esa organización"
            put(
                "mensaje",
                "Ya no tienes acceso a $org (o ya no la asesoras). Lo de esa " +
                    "organización se borró del teléfono; " +
                    (if (deFotos) "estas fotos no se subieron y se quedan aquí."
                    else "esta captura no se subió y se queda aquí."),
            )
            put("origen", "telefono")
        }
    }
}

/**
 * Encola un `visita.borrador` de avance. El autosave es **replace-before-enqueue**:
 * antes de encolar el nuevo, se retira el borrador aún no subido que la visita recuerda.
 *
 * No se llama a [Capturas.encolar], que exige una sesión con usuario: aquí el autor
 * sale de la propia fila de la visita.
 */
internal fun encolarAvanceDeVisita(
    base: BaseCampo,
    uuid: GeneradorUuidV7,
    f: Visita_local,
) {
    val local = VisitaLocal.desde(f, uuid::nuevo)
    // When the remembered key has no outbox row any more, nothing is removed and the new draft is
    // still enqueued.
    f.ultimo_borrador_uuid?.let { anterior ->
        val fila = base.outboxQueries.uno(anterior).executeAsOneOrNull()
        // Solo se quita un borrador que todavía nunca viajó.
        if (fila != null && fila.subido_en == null) base.outboxQueries.quitar(anterior)
    }
    // Every autosave gets a fresh key; the key of the replaced draft is not reused.
    val clave = uuid.nuevo()
    base.outboxQueries.encolar(
        client_uuid = clave,
        kind = "visita.borrador",
        org_id = f.org_id,
        usuario_id = f.usuario_id,
        captured_at = f.actualizada_en,
        gps_fix_at = null,
        schema_version = 1L,
        payload = CapturaDeVisitas.payloadDeAvance(base, local).toString(),
        resumen = CapturaDeVisitas.resumenDeAvance(CapturaDeVisitas.nombreDeHuerta(base, local.huertaId)),
        huerta_id = local.huertaId,
    )
    // Storing the new key here is what lets the next autosave find and replace this draft.
    base.visitaQueries.marcarEncolada(
        version_encolada = f.version,
        ultimo_borrador_uuid = clave,
        visita_id = f.visita_id,
    )
}
