package com.brivodex.acoply.campo.sync

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Foto_local
import com.brivodex.acoply.campo.datos.Outbox
import com.brivodex.acoply.campo.datos.Por_revisar
import com.brivodex.acoply.campo.datos.Visita_local
import com.brivodex.acoply.campo.dominio.visita.CapturaDeVisitas
import com.brivodex.acoply.campo.dominio.visita.VisitaLocal
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.Reloj
import com.brivodex.acoply.campo.util.iso
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlin.coroutines.CoroutineContext

/**
 * Capturas "no entregadas": aparta al archivo del usuario una captura rechazada de forma
 * definitiva junto con las capturas y fotos que dependían de ella, para que la cola de salida
 * vuelva a salir; y, si se pide, devuelve el grupo entero a la cola.
 */
class CapturasNoEntregadas(
    private val base: BaseCampo,
    private val reloj: Reloj,
    // Genera los uuid de las capturas que nacen aquí.
    private val uuid: GeneradorUuidV7 = GeneradorUuidV7({ reloj.ahora().toEpochMilliseconds() }),
) {
    /** Lo que [apartar] va a mover, contado para mostrárselo al usuario ANTES de preguntar. */
    data class Alcance(val esVisita: Boolean, val capturas: Int, val fotos: Int)

    // devolver reuses Apartada: its counts are then what was handed back.
    sealed interface Resultado {
        data class Apartada(val capturas: Int, val fotos: Int) : Resultado
        data class NoSePuede(val motivo: String) : Resultado
    }

    /**
     * Cuánto se llevaría [apartar], sin mover nada. `null` si la captura no existe, es de otra
     * cuenta o no se puede apartar.
     */
    fun alcance(usuario: String, clientUuid: String): Alcance? = base.transactionWithResult {
        val rechazo = base.porRevisarQueries.uno(clientUuid).executeAsOneOrNull()
            ?.takeIf { it.usuario_id == usuario } ?: return@transactionWithResult null
        // This is the same check as apartar uses, so alcance gives null exactly when apartar would
        // refuse.
        if (!sePuedeApartar(rechazo, ::tomaVigente)) return@transactionWithResult null
        val visita = visitaDe(rechazo)
        Alcance(
            esVisita = visita != null,
            capturas = dependientes(usuario, rechazo).size +
                (if (visita != null && conAvanceSinEncolar(visita, usuario)) 1 else 0),
            // apartar moves the toma's photos and every other undelivered photo of the visit.
            fotos = if (visita != null) sinEntregar(visita, usuario).size else 0,
        )
    }

    /**
     * Aparta [clientUuid] y sus dependientes. Una segunda llamada sobre el mismo grupo no
     * encuentra nada que mover y lo dice así.
     *
     * Todo va en una sola transacción: las lecturas y las escrituras deciden sobre el mismo
     * estado.
     */
    fun apartar(usuario: String, clientUuid: String): Resultado = base.transactionWithResult {
        val rechazo = base.porRevisarQueries.uno(clientUuid).executeAsOneOrNull()
            ?: return@transactionWithResult Resultado.NoSePuede("Ya no está en «Por revisar».")
        if (rechazo.usuario_id != usuario) {
            return@transactionWithResult Resultado.NoSePuede("Es de otra cuenta de este teléfono.")
        }
        if (!sePuedeApartar(rechazo, ::tomaVigente)) {
            // If the row is already marked, the reason is that it was set aside. Otherwise the
            // rejection can still be resolved by retrying.
            return@transactionWithResult Resultado.NoSePuede(
                if (esNoEntregada(rechazo.respuesta_servidor)) "Ya está apartada."
                else "Este rechazo puede resolverse solo: usa «Reintentar».",
            )
        }

        val ahora = iso(reloj.ahora())
        val visita = visitaDe(rechazo)

        // Si la visita de este usuario sigue capturando y tiene avance sin encolar, se encola
        // antes de apartar.
        if (visita != null) {
            val local = base.visitaQueries.una(visita).executeAsOneOrNull()
            if (local != null && local.usuario_id == usuario && local.estado == "capturando" &&
                local.version > local.version_encolada
            ) {
                // This must run before `dependientes` below, so the capture just enqueued is moved
                // with the group. alcance counts it with the same `+ 1`.
                encolarAvanceDeVisita(base, uuid, local)
            }
        }

        val dependientes = dependientes(usuario, rechazo)
        // Las fotos de la toma rechazada, solo si sigue siendo el comando de toma de la visita.
        val fotos = if (visita != null) fotosDeLaToma(rechazo, visita, usuario) else emptyList()
        // Y las demás fotos de la visita que el servidor aún no tiene: se apartan también,
        // señaladas como de otra captura.
        val deCaptura = if (visita != null) sinEntregar(visita, usuario)
            .filter { f -> fotos.none { it.foto_id == f.foto_id } } else emptyList()
        // La visita, solo si su comando de toma es el rechazado.
        val local = visita?.let { base.visitaQueries.una(it).executeAsOneOrNull() }
            ?.takeIf { it.comando_toma_uuid == rechazo.client_uuid }

        val marca = buildJsonObject {
            put("en", ahora)
            put("grupo", rechazo.client_uuid)
            // El estado en que quedó la visita, para restaurarlo al devolver.
            if (local != null) put("estado_visita", local.estado)
            put("fotos", buildJsonArray {
                for (f in fotos) add(fotoEnArchivo(f))
                for (f in deCaptura) add(fotoEnArchivo(f, deOtraCaptura = true))
            })
        }

        // Dependents are moved before the parent's mark is written. Everything runs in this one
        // transaction, so no reader sees the parent marked while its dependents are still queued.
        for (d in dependientes) moverAlGrupo(d.client_uuid, rechazo, usuario, ahora)
        base.porRevisarQueries.marcarNoEntregada(
            respuesta_servidor = conMarca(rechazo.respuesta_servidor, marca).toString(),
            archivado_en = ahora,
            client_uuid = rechazo.client_uuid,
            usuario_id = usuario,
        )
        for (f in fotos + deCaptura) base.fotoQueries.aPorRevisarFoto(
            ultimo_error = TEXTO_FOTO_APARTADA,
            ultimo_intento = ahora,
            foto_id = f.foto_id,
        )

        // Si se apartó la captura de toma, la visita queda marcada también.
        if (local != null) {
            base.visitaQueries.marcarNoEntregada(actualizada_en = ahora, visita_id = local.visita_id)
        }
        // `capturas` counts only the dependents, never the rejected parent.
        Resultado.Apartada(capturas = dependientes.size, fotos = fotos.size + deCaptura.size)
    }

    /** Cuántas capturas tiene el usuario en el archivo. */
    fun contar(usuario: String): Long = base.porRevisarQueries.contarNoEntregadas(usuario).executeAsOne()

    /**
     * Recoge el avance tardío de las visitas que el usuario apartó con su toma: las fotos que
     * siguen sin entregar y las capturas encoladas después que dependen de la visita.
     * Devuelve cuántas movió.
     */
    fun recogerTardios(usuario: String): Int {
        val visitas = base.visitaQueries.noEntregadasDeUsuario(usuario).executeAsList()
        if (visitas.isEmpty()) return 0
        // The list is read outside the transaction so that a user with no archived visits never
        // opens one. The moves themselves happen inside it.
        return base.transactionWithResult { recoger(usuario, visitas) }
    }

    private fun recoger(usuario: String, visitas: List<Visita_local>): Int {
        val ahora = iso(reloj.ahora())
        var recogidas = 0
        for (v in visitas) {
            val p = base.porRevisarQueries.uno(v.comando_toma_uuid).executeAsOneOrNull()
                ?: continue
            // Only visits whose toma command still carries the mark are handled. A group that was
            // handed back is skipped.
            if (!esNoEntregada(p.respuesta_servidor)) continue

            for (f in sinEntregar(v.visita_id, usuario)) {
                anotarFotoTardia(v, f)
                recogidas++
            }

            val visitTag = "visita:${v.visita_id}"
            val seq = p.secuencia ?: Long.MIN_VALUE
            // The pending list is read again for each visit, so rows moved for an earlier visit
            // are not seen again. `recogidas` counts both photos and captures.
            for (o in base.outboxQueries.pendientesDeUsuario(usuario).executeAsList()) {
                if (o.secuencia > seq &&
                    MotorSync.llaveDeDependencia(o.kind, o.client_uuid, objeto(o.payload)) == visitTag
                ) {
                    moverAlGrupo(o.client_uuid, p, usuario, ahora)
                    recogidas++
                }
            }
        }
        return recogidas
    }

    /** Mueve una captura del outbox al grupo de [padre] en el archivo. */
    private fun moverAlGrupo(clientUuid: String, padre: Por_revisar, usuario: String, ahora: String) {
        val respuesta = buildJsonObject {
            put("mensaje", "No se mandó: dependía de «" + padre.resumen + "», que el servidor no aceptó.")
            put("no_entregada", buildJsonObject {
                put("en", ahora)
                put("grupo", padre.client_uuid)
            })
        }
        // The order matters: the row is copied to «Por revisar» with this motivo (the same text as
        // MOTIVO_DEPENDIA), then removed from the queue, then archived.
        base.porRevisarQueries.moverDesdeOutbox(MOTIVO_DEPENDIA, respuesta.toString(), ahora, clientUuid)
        base.outboxQueries.quitar(clientUuid)
        base.porRevisarQueries.archivar(ahora, clientUuid, usuario)
    }

    /**
     * Devuelve el grupo apartado entero: el padre vuelve a «Por revisar», sus dependientes a la
     * cola de salida (salvo los ya superados), sus fotos a pendientes y la visita al estado en
     * que quedó.
     */
    fun devolver(usuario: String, grupo: String): Resultado = base.transactionWithResult {
        // Everything is read again inside the transaction, so the checks and the writes see the
        // same state.
        val g = agrupar(base.porRevisarQueries.noEntregadasDeUsuario(usuario).executeAsList())
            .firstOrNull { it.padre.client_uuid == grupo }
            ?: return@transactionWithResult Resultado.NoSePuede("Ya no está en el archivo.")
        // Se revalida contra la base: el estado puede haberse movido desde que se mostró.
        val motivo = motivoParaNoDevolver(g)
        if (motivo != null) return@transactionWithResult Resultado.NoSePuede(motivo)

        val ahora = iso(reloj.ahora())

        // La visita vuelve al estado guardado en la marca, si lo hay.
        val visita = visitaDe(g.padre)
        if (visita != null) {
            // `estado_visita` is only there if the parent was the visit's toma when it was set
            // aside. Otherwise the visit state is left alone.
            marcaDe(g.padre.respuesta_servidor)?.texto("estado_visita")
                ?.let { base.visitaQueries.restaurarTrasArchivo(it, ahora, visita) }
        }

        base.porRevisarQueries.devolverDelArchivo(
            respuesta_servidor = sinMarca(g.padre.respuesta_servidor),
            client_uuid = g.padre.client_uuid,
            usuario_id = usuario,
        )
        var devueltas = 0
        for (d in g.dependientes) {
            // Una captura ya superada por otra posterior de la misma visita no regresa: se
            // queda en el archivo con su propia marca `superado`.
            if (supera(d)) {
                // The mark is removed before the new one is set, so the `superado` mark replaces
                // the group mark instead of sitting beside it. Its `grupo` is the row's own uuid,
                // which splits it off into its own group.
                val sobre = objeto(sinMarca(d.respuesta_servidor)) ?: emptyMap()
                val marcada = JsonObject(sobre + mapOf(
                    "mensaje" to JsonPrimitive("Superado por una captura posterior de la misma visita: no se manda (la nueva lo lleva entero)."),
                    MARCA to buildJsonObject {
                        put("en", ahora)
                        put("grupo", d.client_uuid)
                        put("superado", true)
                    },
                ))
                base.porRevisarQueries.marcarNoEntregada(
                    respuesta_servidor = marcada.toString(),
                    archivado_en = d.archivado_en ?: ahora,
                    client_uuid = d.client_uuid,
                    usuario_id = usuario,
                )
                continue
            }
            // The row is only put back in the queue if it is not there already. Either way it
            // leaves «Por revisar», so it is never in both.
            if (base.outboxQueries.uno(d.client_uuid).executeAsOneOrNull() == null) {
                base.porRevisarQueries.reencolar(d.client_uuid)
            }
            base.porRevisarQueries.quitar(d.client_uuid)
            devueltas++
        }
        for (f in g.fotos) {
            // An entry without a `foto_id` is skipped here.
            val fotoId = f.texto("foto_id") ?: continue
            base.fotoQueries.reanudarDelArchivo(fotoId, usuario)
        }
        if (visita != null) {
            base.visitaQueries.una(visita).executeAsOneOrNull()?.let {
                // Once the visit and its captures are back, its pending close is worked out again
                // against the new state.
                CapturaDeVisitas.actualizarCierrePendiente(base, it, uuid)
            }
        }
        Resultado.Apartada(capturas = devueltas, fotos = g.fotos.size)
    }

    /** Por qué el grupo de [grupo] no se puede devolver, o null si se puede. */
    fun motivoParaNoDevolver(usuario: String, grupo: String): String? {
        val g = agrupar(base.porRevisarQueries.noEntregadasDeUsuario(usuario).executeAsList())
            .firstOrNull { it.padre.client_uuid == grupo }
            ?: return "Ya no está en el archivo."
        return motivoParaNoDevolver(g)
    }

    /** El motivo POR EL QUE un grupo no debe ofrecerse ahora, o null si se puede devolver. */
    private fun motivoParaNoDevolver(g: Grupo): String? {
        val padre = g.padre
        // Only the key has to be there; its value is not looked at.
        if (marcaDe(padre.respuesta_servidor)?.get("superado") != null) {
            return "Esta captura la superó otra posterior de la misma visita: se queda en el archivo para consulta."
        }
        // La visita se volvió a tomar con otro comando: lo de la toma anterior no regresa.
        val visita = visitaDe(padre)
        if (visita != null) {
            val vigente = tomaVigente(visita)
            // A visit with no current toma command does not block the return.
            if (vigente != null && vigente != padre.client_uuid) {
                return "Esta visita ya se volvió a tomar en este teléfono; lo apartado de la toma anterior se queda en el archivo. Compártelo con soporte si hace falta."
            }
        }
        // Un cambio de estado de tarea no regresa si la tarea ya se movió después.
        if (padre.kind == "tarea.estado") {
            val taskId = objeto(padre.payload)?.texto("task_id")
            val seq = padre.secuencia ?: Long.MIN_VALUE
            // Any later state change for the same task blocks the return, whatever its contents.
            val superado = base.outboxQueries.deKindDeUsuario(padre.usuario_id, "tarea.estado")
                .executeAsList().any { hermano ->
                    hermano.secuencia > seq && objeto(hermano.payload)?.texto("task_id") == taskId
                }
            if (superado) {
                return "Esta tarea ya se movió después en este teléfono; devolver este cambio lo desharía. Se queda en el archivo; compártelo con soporte si hace falta."
            }
            val estadoEnArchivo = objeto(padre.payload)?.texto("estado_anterior")
            val estadoActual = taskId
                ?.let { base.conjuntoTrabajoQueries.una("tareas", it).executeAsOneOrNull() }
                ?.let { objeto(it.fila) }
                ?.texto("estado")
            // This is only compared when both states are known. If either is missing, the return
            // is not blocked.
            if (estadoEnArchivo != null && estadoActual != null && estadoActual != estadoEnArchivo) {
                return "Esta tarea ya cambió después (ahora está en «$estadoActual»); devolver este cambio lo desharía. Se queda en el archivo; compártelo con soporte si hace falta."
            }
        }
        return null
    }

    /**
     * Aparta una foto llegada después de apartar la visita y la anota en la marca del grupo,
     * si no estaba ya.
     */
    internal fun anotarFotoTardia(v: Visita_local, foto: Foto_local) {
        val p = base.porRevisarQueries.uno(v.comando_toma_uuid).executeAsOneOrNull() ?: return
        val marca = marcaDe(p.respuesta_servidor) ?: return
        val ahora = iso(reloj.ahora())
        base.fotoQueries.aPorRevisarFoto(TEXTO_FOTO_APARTADA, ahora, foto.foto_id)
        // The photo moves to «Por revisar» on every call, but it is added to the mark's list only
        // once.
        val yaAnotada = (marca["fotos"] as? JsonArray).orEmpty()
            .any { (it as? JsonObject)?.texto("foto_id") == foto.foto_id }
        if (yaAnotada) return
        val local = VisitaLocal.desde(v, uuid::nuevo)
        // A photo that the visit neither lists as evidence nor uses in any hallazgo is recorded as
        // belonging to another capture.
        val referenciada = foto.ruta in local.evidencias ||
            local.borrador.hallazgos.any { foto.ruta in it.evidencias }
        val fotos = (marca["fotos"] as? JsonArray).orEmpty() + fotoEnArchivo(foto, deOtraCaptura = !referenciada)
        val nuevaMarca = JsonObject(marca + ("fotos" to JsonArray(fotos)))
        val respuesta = JsonObject((objeto(p.respuesta_servidor) ?: emptyMap()) + (MARCA to nuevaMarca))
        base.porRevisarQueries.marcarNoEntregada(
            respuesta_servidor = respuesta.toString(),
            archivado_en = p.archivado_en ?: ahora,
            client_uuid = p.client_uuid,
            usuario_id = p.usuario_id,
        )
    }

    /** Si la visita ya tiene otra captura posterior del mismo tipo que deja a esta sin efecto. */
    private fun supera(d: Por_revisar): Boolean {
        // This returns true only when the visit now points to a different, later draft or close
        // command. If there is no such pointer, the capture is not superseded.
        val visitId = objeto(d.payload)?.texto("visit_id") ?: return false
        val visita = base.visitaQueries.una(visitId).executeAsOneOrNull() ?: return false
        return when (d.kind) {
            "visita.borrador" -> visita.ultimo_borrador_uuid != null &&
                visita.ultimo_borrador_uuid != d.client_uuid
            "visita.completar", "visita.soltar" -> visita.comando_cierre_uuid != null &&
                visita.comando_cierre_uuid != d.client_uuid
            else -> false
        }
    }

    /** Una captura apartada (el padre), las que dependían de ella y sus fotos. */
    data class Grupo(
        val padre: Por_revisar,
        val dependientes: List<Por_revisar>,
        val fotos: List<JsonObject>,
        val apartadaEn: String?,
    )

    fun grupos(usuario: String): List<Grupo> =
        agrupar(base.porRevisarQueries.noEntregadasDeUsuario(usuario).executeAsList())

    /** Lo mismo que [grupos], recalculado en cada cambio de la tabla. */
    fun gruposFlow(usuario: String, contexto: CoroutineContext): Flow<List<Grupo>> =
        base.porRevisarQueries.noEntregadasDeUsuario(usuario)
            .asFlow()
            .mapToList(contexto)
            .map(::agrupar)

    /**
     * Exporta el archivo completo: cada captura rechazada con la respuesta del servidor, las
     * dependientes que se apartaron con ella y sus fotos.
     */
    fun exportar(usuario: String, versionApp: String): String {
        val grupos = grupos(usuario)
        return buildJsonObject {
            put("acoply_campo", versionApp)
            put("exportado_en", iso(reloj.ahora()))
            put("capturas_no_entregadas", buildJsonArray {
                for (g in grupos) add(buildJsonObject {
                    put("apartada_en", g.apartadaEn)
                    put("rechazada", captura(g.padre))
                    put("dependian_de_ella", buildJsonArray { for (d in g.dependientes) add(captura(d)) })
                    put("fotos", JsonArray(g.fotos))
                })
            })
        }.toString()
    }

    private fun captura(r: Por_revisar): JsonObject = buildJsonObject {
        put("client_uuid", r.client_uuid)
        put("kind", r.kind)
        put("org_id", r.org_id)
        put("huerta_id", r.huerta_id)
        put("captured_at", r.captured_at)
        put("gps_fix_at", r.gps_fix_at)
        put("schema_version", r.schema_version)
        put("resumen", r.resumen)
        put("motivo", r.motivo)
        // The server reply is exported as a JSON object, or as null if it is not one. The payload
        // is exported as an object, or as its raw text.
        put("respuesta_servidor", objeto(r.respuesta_servidor) ?: JsonNull)
        put("payload", objeto(r.payload) ?: JsonPrimitive(r.payload))
    }

    /**
     * La respuesta del servidor que se GUARDA para un grupo: su sello `no_entregada` dentro de
     * la respuesta si es un objeto, o junto a ella (`{"servidor": ...}`) si no lo es.
     */
    private fun conMarca(respuestaOriginal: String?, marca: JsonObject): JsonObject {
        // A reply that is not JSON is kept as a string, and a missing reply becomes JsonNull. For
        // example, `timeout` is stored as {"servidor":"timeout","no_entregada":{...}}, and
        // sinMarca turns it back into `timeout`.
        val servidor: JsonElement = respuestaOriginal
            ?.let { texto -> runCatching { jsonCampo.parseToJsonElement(texto) }.getOrElse { JsonPrimitive(texto) } }
            ?: JsonNull
        return if (servidor is JsonObject) JsonObject(servidor + (MARCA to marca))
        else buildJsonObject {
            put("servidor", servidor)
            put(MARCA, marca)
        }
    }

    /** Agrupa las filas apartadas por su `grupo`; un grupo sin su padre no se muestra. */
    private fun agrupar(filas: List<Por_revisar>): List<Grupo> {
        // Rows are grouped by the `grupo` in their mark, or by their own client_uuid if they have
        // none. The parent's mark points at itself, and dependents moved by moverAlGrupo point at
        // the parent. A dependent marked `superado` by devolver points at itself, so it splits off
        // as its own group and becomes the parent there.
        val porGrupo = filas.groupBy { r -> marcaDe(r.respuesta_servidor)?.texto("grupo") ?: r.client_uuid }
        return porGrupo.entries
            .mapNotNull { (grupo, delGrupo) ->
                val padre = delGrupo.firstOrNull { it.client_uuid == grupo } ?: return@mapNotNull null
                val marca = marcaDe(padre.respuesta_servidor)
                Grupo(
                    padre = padre,
                    dependientes = delGrupo.filter { it.client_uuid != grupo }
                        .sortedBy { it.secuencia ?: Long.MAX_VALUE },
                    fotos = (marca?.get("fotos") as? JsonArray).orEmpty().filterIsInstance<JsonObject>(),
                    apartadaEn = marca?.texto("en"),
                )
            }
    }

    /**
     * Las capturas pendientes que dependen de la rechazada y, por lo tanto, se mueven con ella:
     * las posteriores con la misma llave de dependencia. Para un cambio de estado de tarea,
     * solo la cadena de estados que parte del suyo.
     */
    private fun dependientes(usuario: String, r: Por_revisar): List<Outbox> {
        val bloqueos = DependenciasDePorRevisar.bloqueos(listOf(r)) { visitId ->
            base.visitaQueries.una(visitId).executeAsOneOrNull()?.comando_toma_uuid
        }
        if (bloqueos.isEmpty()) return emptyList()
        // Bloqueos for a single row hold at most one key here. single() throws if there were more,
        // and the early return above covers the empty case.
        val llave = bloqueos.keys.single()
        // A rejected row with no secuencia counts as older than everything, so every pending row
        // with the same key counts as later.
        val seq = r.secuencia ?: Long.MIN_VALUE
        val posteriores = base.outboxQueries.pendientesDeUsuario(usuario).executeAsList()
            .filter {
                it.secuencia > seq &&
                    MotorSync.llaveDeDependencia(it.kind, it.client_uuid, objeto(it.payload)) == llave
            }
            .sortedBy { it.secuencia }
        if (r.kind != "tarea.estado") return posteriores
        // This is a chained filter, and it only works because `posteriores` is already sorted by
        // secuencia. It starts from the state the rejected change moved to. Each later change
        // accepted by dependeDeTarea moves the chain forward to its own `estado`, and the next one
        // is checked against that.
        var estado = objeto(r.payload)?.texto("estado")
        return posteriores.filter { o ->
            val payload = objeto(o.payload)
            val depende = DependenciasDePorRevisar.dependeDeTarea(payload?.texto("estado_anterior"), estado)
            if (depende) estado = payload?.texto("estado")
            depende
        }
    }

    /** El comando de toma vigente de la visita. */
    private fun tomaVigente(visita: String): String? =
        base.visitaQueries.una(visita).executeAsOneOrNull()?.comando_toma_uuid

    /** La visita a la que se refiere una captura de crear o tomar visita. */
    private fun visitaDe(r: Por_revisar): String? = when (r.kind) {
        "visita.crear" -> r.client_uuid
        "visita.tomar" -> objeto(r.payload)?.texto("visit_id")
        else -> null
    }

    private fun conAvanceSinEncolar(visita: String, usuario: String): Boolean {
        val v = base.visitaQueries.una(visita).executeAsOneOrNull() ?: return false
        return v.usuario_id == usuario && v.estado == "capturando" && v.version > v.version_encolada
    }

    /** Las fotos sin entregar que la toma [r] referencia, si sigue siendo la toma de la visita. */
    private fun fotosDeLaToma(r: Por_revisar, visita: String, usuario: String): List<Foto_local> {
        val v = base.visitaQueries.una(visita).executeAsOneOrNull() ?: return emptyList()
        // If the visit has been taken again under another command, this toma has no photos of its
        // own.
        if (v.comando_toma_uuid != r.client_uuid) return emptyList()
        val local = VisitaLocal.desde(v, uuid::nuevo)
        val rutas = (local.evidencias + local.borrador.hallazgos.flatMap { it.evidencias }).toSet()
        return sinEntregar(visita, usuario).filter { it.ruta in rutas }
    }

    /** Las fotos sin subir de la visita cuya ruta el servidor tampoco conoce ya. */
    private fun sinEntregar(visita: String, usuario: String): List<Foto_local> {
        val fotos = base.fotoQueries.sinSubirDeVisita(visita, usuario).executeAsList()
        // If there are no photos, the server-side paths are not collected at all.
        if (fotos.isEmpty()) return fotos
        val enServidor = rutasEnElServidor(visita, usuario)
        return fotos.filter { it.ruta !in enServidor }
    }

    /**
     * Las rutas de foto que el servidor ya tiene para la visita: las de su fila en el conjunto
     * de trabajo, las del borrador semilla, las de las capturas ya subidas y las de las
     * respuestas a la toma.
     */
    private fun rutasEnElServidor(visita: String, usuario: String): Set<String> {
        // A LinkedHashSet drops duplicate paths across all the sources and keeps the order they
        // were first seen in.
        val rutas = LinkedHashSet<String>()

        fun lista(elemento: JsonElement?) {
            for (e in (elemento as? JsonArray).orEmpty()) {
                (e as? JsonPrimitive)?.contentOrNull?.let { rutas.add(it) }
            }
        }

        fun hallazgos(elemento: JsonElement?) {
            for (h in ((elemento as? JsonObject)?.get("hallazgos") as? JsonArray).orEmpty()) {
                val hallazgo = h as? JsonObject ?: continue
                lista(hallazgo["evidencias"])
                lista(hallazgo["evidence_paths"])
            }
        }

        fun captura(o: JsonObject?) {
            if (o == null) return
            lista(o["evidencias"])
            lista(o["evidence_paths"])
            hallazgos(o["borrador"])
            // Hallazgos are read both at the top level and inside `borrador`, because both shapes
            // are accepted.
            hallazgos(o)
            for (f in (o["fotos"] as? JsonArray).orEmpty()) {
                (f as? JsonObject)?.texto("ruta")?.let { rutas.add(it) }
            }
        }

        base.conjuntoTrabajoQueries.una("visitas", visita).executeAsOneOrNull()
            ?.let { captura(objeto(it.fila)) }
        base.visitaQueries.una(visita).executeAsOneOrNull()?.borrador_semilla
            ?.let { hallazgos(objeto(it)) }
        for (kind in listOf("visita.borrador", "visita.completar", "visita.soltar")) {
            for (c in base.outboxQueries.deKindDeUsuario(usuario, kind).executeAsList()) {
                // Only uploaded commands count. A queued but unsent command does not mean the
                // server has its photos.
                if (c.subido_en == null) continue
                val o = objeto(c.payload)?.takeIf { it.texto("visit_id") == visita } ?: continue
                captura(o)
            }
        }
        for (respuesta in base.outboxQueries.respuestasDeToma(usuario, visita).executeAsList()) {
            val o = objeto(respuesta) ?: continue
            // A stored reply that wraps the server object in `server` is read from that object.
            // Otherwise the whole reply is read.
            captura(o["server"] as? JsonObject ?: o)
        }
        return rutas
    }

    companion object {
        /** Marca que este módulo pone dentro del sobre `respuesta_servidor` del padre. */
        const val MARCA = "no_entregada"
        /** `motivo` que le ponemos a una captura movida porque dependía de un rechazado. */
        const val MOTIVO_DEPENDIA = "dependia_de_un_rechazo"
        const val TEXTO_FOTO_APARTADA = "Apartada con su visita: no se entregó."

        /**
         * These are the rejections that retrying may still resolve, so they are never set aside.
         */
        private val NO_ABANDONABLES = setOf(
            "error_interno",
            "org_fuera_de_alcance",
            "org_solo_lectura",
        )

        /** Si el rechazo es definitivo, es decir, reintentar no lo resolvería. */
        fun esDefinitivo(motivo: String?): Boolean = motivo !in NO_ABANDONABLES

        /**
         * El criterio como función pura: un rechazo definitivo de una captura bloqueante que
         * no esté ya apartada.
         */
        fun sePuedeApartar(kind: String, motivo: String?, respuestaServidor: String?): Boolean =
            MotorSync.esBloqueante(kind, motivo) && esDefinitivo(motivo) && !esNoEntregada(respuestaServidor)

        /** Versión sobre la fila: además, la captura tiene que estar bloqueando a otras. */
        internal fun sePuedeApartar(r: Por_revisar, tomaVigente: (visitId: String) -> String?): Boolean =
            sePuedeApartar(r.kind, r.motivo, r.respuesta_servidor) &&
                DependenciasDePorRevisar.bloqueos(listOf(r), tomaVigente).isNotEmpty()

        fun esNoEntregada(respuestaServidor: String?): Boolean = marcaDe(respuestaServidor) != null

        private fun fotoEnArchivo(f: Foto_local, deOtraCaptura: Boolean = false): JsonObject = buildJsonObject {
            // Foto de la visita que la captura apartada no referenciaba.
            if (deOtraCaptura) put("de_otra_captura", true)
            put("foto_id", f.foto_id)
            put("ruta", f.ruta)
            put("archivo", f.archivo)
            put("sha256", f.sha256)
            put("bytes", f.bytes)
            put("mime", f.mime)
            // Dónde va la foto dentro del ZIP exportado.
            put("en_zip", rutaEnZip(f.foto_id, f.mime))
        }

        /** Puesto de la foto en el ZIP: `fotos/<foto_id>.<ext>`, con `<ext>` según el `mime`. */
        fun rutaEnZip(fotoId: String, mime: String?): String {
            // A null or unknown mime gets `webp`.
            val ext = when (mime) { "image/jpeg" -> "jpg"; "image/png" -> "png"; else -> "webp" }
            return "fotos/$fotoId.$ext"
        }

        /**
         * The mark exists only when the reply is a JSON object whose `no_entregada` is itself an
         * object.
         */
        private fun marcaDe(respuestaServidor: String?): JsonObject? =
            objeto(respuestaServidor)?.get(MARCA) as? JsonObject

        /**
         * Lo contrario de la marca: la respuesta original de vuelta. `{"servidor": x}` da `x` y
         * `{"servidor": null}` da `null`; cualquier otra forma se devuelve sin la marca.
         */
        internal fun sinMarca(respuestaServidor: String?): String? {
            val obj = objeto(respuestaServidor) ?: return respuestaServidor
            if (MARCA !in obj) return respuestaServidor
            val limpio = JsonObject(obj - MARCA)
            // singleOrNull is null for zero keys or for two or more. In both cases the rest of the
            // object is returned as it stands.
            return when (limpio.keys.singleOrNull()) {
                null -> limpio.toString()
                "servidor" -> when (val servidor = limpio["servidor"]) {
                    // A string comes back without quotes. Other primitives come back as their JSON
                    // text: `{"servidor":42}` gives `42`.
                    null, is JsonNull -> null
                    is JsonPrimitive -> if (servidor.isString) servidor.content else servidor.toString()
                    else -> servidor.toString()
                }
                else -> limpio.toString()
            }
        }

        /** El texto como objeto JSON, o `null` si no lo es. */
        private fun objeto(texto: String?): JsonObject? =
            texto?.let { runCatching { jsonCampo.parseToJsonElement(it) as? JsonObject }.getOrNull() }

        private fun JsonObject.texto(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    }
}
