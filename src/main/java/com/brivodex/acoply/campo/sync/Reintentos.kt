package com.brivodex.acoply.campo.sync

import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Por_revisar
import com.brivodex.acoply.campo.datos.Visita_local
import com.brivodex.acoply.campo.dominio.etiquetaEstadoTarea
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.dominio.visita.EstadoLocal
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.util.Reloj
import com.brivodex.acoply.campo.util.iso
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * El reintento de los cambios frenados que quedaron en `por_revisar`: vuelven a la cola
 * (`outbox`) salvo que ya no apliquen, y entonces se dice por qué.
 */
class Reintentos(
    private val base: BaseCampo,
    private val reloj: Reloj,
) {
    /** Reintenta el cambio frenado [clientUuid] del usuario [usuario]. */
    fun reintentar(
        usuario: String,
        clientUuid: String,
    ): ResultadoReintento =
        base.transactionWithResult {
            // The lookup, the owner check and the requeue share one transaction. A row owned by
            // another user is reported as NoEsta and left untouched.
            val fila = base.porRevisarQueries.uno(clientUuid).executeAsOneOrNull()
            if (fila == null || fila.usuario_id != usuario) {
                ResultadoReintento.NoEsta
            } else {
                reintentarFila(fila)
            }
        }

    /** Vuelve a encolar el cambio [r], o devuelve el motivo por el que ya no se puede. */
    internal fun reintentarFila(r: Por_revisar): ResultadoReintento {
        // Photo rows skip the visit and task checks. They only need a visit_id in the payload to
        // resume its photos.
        if (r.kind == BorradoRemoto.KIND_FOTOS_DE_VISITA) {
            // Las fotos de la visita vuelven a quedar pendientes de subida.
            val visitaUuid =
                visitaDe(r)
                    ?: return ResultadoReintento.NoSePuede("No se sabe de qué visita son estas fotos.")
            base.fotoQueries.reanudarPorRevisarDeVisita(visitaUuid, r.usuario_id)
            base.fotoQueries.reanudarApartadasPorRevisarDeVisita(visitaUuid, r.usuario_id)
            // This count runs after both resume queries, so it includes the photos just put back.
            val pendientes = base.fotoQueries.contarPendientesDeVisita(visitaUuid).executeAsOne()
            base.porRevisarQueries.quitar(r.client_uuid)
            return ResultadoReintento.FotosEnCola(pendientes)
        }
        // Both checks run before anything is removed, so a blocked change stays in por_revisar and
        // the reason is returned.
        bloqueoDeVisita(r)?.let { return ResultadoReintento.NoSePuede(it) }
        bloqueoDeTarea(r)?.let { return ResultadoReintento.NoSePuede(it) }
        // Si el cambio sigue en la cola, basta con sacarlo de por revisar.
        if (base.outboxQueries.uno(r.client_uuid).executeAsOneOrNull() != null) {
            base.porRevisarQueries.quitar(r.client_uuid)
            return ResultadoReintento.Encolado
        }
        base.porRevisarQueries.reencolar(r.client_uuid)
        base.porRevisarQueries.quitar(r.client_uuid)
        return ResultadoReintento.Encolado
    }

    /**
     * El motivo por el que un verbo de visita ya no aplica, o `null` si aún aplica, si la
     * visita no está en el teléfono o si el cambio no es de visita.
     */
    private fun bloqueoDeVisita(r: Por_revisar): String? = r.bloqueoDeVisita()

    @JvmName("bloqueoDeVisitaDeFila")
    private fun Por_revisar.bloqueoDeVisita(): String? {
        // For visita.crear, the change's own client_uuid is the visit id. The other verbs read
        // visit_id from the payload. A missing id or a visit not on the phone never blocks.
        val visitaUuid =
            when (kind) {
                "visita.crear" -> client_uuid
                "visita.borrador", "visita.tomar", "visita.soltar", "visita.completar" -> visitaDe(this)
                else -> return null
            } ?: return null
        val visita = base.visitaQueries.una(visitaUuid).executeAsOneOrNull() ?: return null
        return when (kind) {
            "visita.crear", "visita.tomar" ->
                // Si la visita quedó con otra toma después, esta ya no aplica.
                if (visita.comando_toma_uuid == client_uuid) {
                    null
                } else {
                    "La visita se volvió a tomar después; esta toma ya no aplica."
                }
            "visita.borrador" ->
                when {
                    // El cierre lleva el borrador entero.
                    visita.estado != EstadoLocal.CAPTURANDO.clave ->
                        "La visita ya se cerró en el teléfono: el cierre lleva el borrador entero."
                    // Solo cuenta el último avance.
                    visita.ultimo_borrador_uuid != client_uuid ->
                        "Un avance más nuevo de esta visita ya lo reemplaza."
                    else -> null
                }
            else -> cierre(visita)
        }
    }

    /** El motivo por el que el cierre (completar/soltar) ya no aplica, o `null` si aplica. */
    private fun Por_revisar.cierre(visita: Visita_local): String? {
        // A visit with no recorded close that is no longer capturing has nothing to conflict with.
        if (visita.comando_cierre_uuid == null && visita.estado != EstadoLocal.CAPTURANDO.clave) return null
        if (visita.comando_cierre_uuid != client_uuid) {
            return "Este cierre ya no es el de la visita que hay en el teléfono; ciérrala desde la visita."
        }
        if (visita.estado != EstadoLocal.CAPTURANDO.clave) return null
        // La visita sigue capturando con este cierre: se vuelve a cerrar en el teléfono.
        val fase = if (kind == "visita.completar") EstadoLocal.COMPLETADA else EstadoLocal.SOLTADA
        val ahora = iso(reloj.ahora())
        // This check writes. It re-closes the visit with this close's uuid and then reads the
        // visit back. If the state is not the expected phase, the retry is refused.
        base.visitaQueries.recerrar(fase.clave, ahora, ahora, visita.visita_id, this.client_uuid)
        return if (base.visitaQueries.una(visita.visita_id).executeAsOne().estado == fase.clave) {
            null
        } else {
            "La visita cambió en el teléfono después del rechazo: complétala o devuélvela a la web desde la visita."
        }
    }

    /**
     * El motivo por el que un cambio de estado de tarea ya no aplica, o `null` si aplica: la
     * tarea cambió mientras tanto, o hay un cambio más nuevo de la misma tarea en la cola.
     */
    private fun bloqueoDeTarea(r: Por_revisar): String? {
        if (r.kind != "tarea.estado") return null
        // The server reported that the task moved. The current state comes from respuesta_servidor
        // when it parses, and otherwise the message has no suffix.
        if (r.motivo == "estado_cambio") {
            val actual = respuesta(r)?.let { texto(it, "estado_actual") }?.let { EstadoTarea.de(it) }
            val sufijo = actual?.let { " (ahora está «" + etiquetaEstadoTarea(it) + "»)" } ?: ""
            return "La tarea cambió mientras tanto" + sufijo +
                ": reenviar este cambio daría lo mismo. Si aún hace falta, muévela otra vez desde la tarea."
        }
        val taskId = payload(r)?.let { texto(it, "task_id") } ?: return null
        // Los cambios de la misma tarea capturados después de éste, en orden.
        val posteriores =
            base.outboxQueries
                .deKindDeUsuario(r.usuario_id, "tarea.estado")
                .executeAsList()
                .mapNotNull { otro ->
                    val otroPayload =
                        runCatching { jsonCampo.parseToJsonElement(otro.payload) }.getOrNull() as? JsonObject
                    if (otro.client_uuid == r.client_uuid ||
                        otroPayload?.let { texto(it, "task_id") } != taskId
                    ) {
                        return@mapNotNull null
                    }
                    // When this change has a secuencia, that decides which changes are later.
                    // Without one, client_uuid strings are compared instead.
                    val secuencia = r.secuencia
                    if (secuencia != null) {
                        if (otro.secuencia <= secuencia) return@mapNotNull null
                    } else if (otro.client_uuid <= r.client_uuid) {
                        return@mapNotNull null
                    }
                    Triple(
                        otro,
                        otroPayload?.let { texto(it, "estado_anterior") },
                        otroPayload?.let { texto(it, "estado") },
                    )
                }.sortedBy { it.first.secuencia }
        var estado = payload(r)?.let { texto(it, "estado") }
        // Later changes are walked in secuencia order while the expected state is carried forward.
        // An unsent change that dependeDeTarea ties to that state is a follow-up and does not
        // block. The first later change that isn't one blocks the retry.
        for ((otro, anterior, nuevo) in posteriores) {
            // Un cambio aún sin subir que parte del estado de éste depende de él.
            if (otro.subido_en == null && r.secuencia != null &&
                DependenciasDePorRevisar.dependeDeTarea(anterior, estado)
            ) {
                estado = nuevo
                continue
            }
            return "Un cambio más nuevo de esta tarea ya se capturó en este teléfono: reenviar éste lo desharía."
        }
        return null
    }

    /** El payload del cambio como objeto JSON, o `null` si no lo es. */
    private fun payload(r: Por_revisar): JsonObject? =
        runCatching { jsonCampo.parseToJsonElement(r.payload) }.getOrNull() as? JsonObject

    /** La respuesta del servidor como objeto JSON, o `null` si no hay o no lo es. */
    private fun respuesta(r: Por_revisar): JsonObject? =
        r.respuesta_servidor?.let {
            // An unparseable response yields null instead of throwing.
            runCatching { jsonCampo.parseToJsonElement(it) }.getOrNull() as? JsonObject
        }

    private fun texto(
        o: JsonObject,
        k: String,
    ): String? = (o[k] as? JsonPrimitive)?.contentOrNull

    /** La visita a la que se refiere el payload del cambio. */
    private fun visitaDe(r: Por_revisar): String? =
        (runCatching { jsonCampo.parseToJsonElement(r.payload) }.getOrNull() as? JsonObject)
            ?.get("visit_id")
            ?.let { (it as? JsonPrimitive)?.contentOrNull }

    /**
     * Reintenta los cambios frenados por estar fuera del alcance de [orgId] cuando el usuario
     * vuelve a ella, marca el regreso y devuelve cuántos volvieron a la cola.
     */
    internal fun alVolverAlAlcance(
        usuario: String,
        orgId: String,
    ): Int {
        val fueraDeAlcance = base.porRevisarQueries.fueraDeAlcanceDeOrg(usuario, orgId).executeAsList()
        // Only Encolado and FotosEnCola are counted, and rows refused with NoSePuede stay in
        // por_revisar. marcarRegreso runs even when the count is zero.
        return fueraDeAlcance.count {
            val resultado = reintentarFila(it)
            resultado == ResultadoReintento.Encolado ||
                resultado is ResultadoReintento.FotosEnCola
        }.also {
            base.borradoRemotoQueries.marcarRegreso(iso(reloj.ahora()), usuario, orgId)
        }
    }
}
