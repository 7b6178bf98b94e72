package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Visita_local
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sync.encolarAvanceDeVisita
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.Reloj
import com.brivodex.acoply.campo.util.iso
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Concilia las visitas pendientes de conciliar con lo que conoce el servidor.
 *
 * La fusión de borradores se hace en el cliente. Cada visita se escribe dentro de
 * **una sola transacción**, para que una caída a media lista no la deje a medio conciliar.
 */
class ConciliadorVisitas(
    private val base: BaseCampo,
    private val uuid: GeneradorUuidV7,
    private val reloj: Reloj,
) {
    /**
     * Concilia todo lo pendiente.
     *
     * @return cuántas visitas cambiaron de verdad. Si fue cero, no hay nada que avisar.
     */
    fun conciliar(): Int {
        var cambiadas = 0
        for (visita in base.visitaQueries.porConciliar().executeAsList()) {
            // The outbox entry for the capture command decides the source: its stored server
            // response if there is one, otherwise the latest pull.
            val cerrada = base.outboxQueries.uno(visita.comando_toma_uuid).executeAsOneOrNull()

            // Mientras el comando sigue sin subir, todavía no hay contra qué conciliar.
            if (cerrada != null && cerrada.subido_en == null) continue

            // Un comando que quedó por revisar no se concilia.
            if (cerrada == null && base.porRevisarQueries.uno(visita.comando_toma_uuid).executeAsOneOrNull() != null) {
                continue
            }

            // A response that is missing, unparseable or not an object yields null. The visit is
            // then still marked as reconciled, without merging.
            val servidor = if (cerrada != null) {
                cerrada.respuesta_servidor?.let {
                    runCatching { jsonCampo.parseToJsonElement(it) }.getOrNull() as? JsonObject
                }
            } else {
                delPull(visita.visita_id)
            }

            // Merging, photo adoption and the reconciled mark commit together. A failure leaves
            // the visit pending, so it is retried.
            base.transaction {
                if (servidor != null) cambiadas += fusionar(visita, servidor)
                // Después de fusionar, no antes.
                if (servidor != null) adoptarFotos(visita.visita_id, servidor)
                base.visitaQueries.marcarConciliada(visita.visita_id)
            }
        }

        // Los rechazos de huella no cuelgan de ninguna visita pendiente, por eso van fuera del bucle.
        marcarHuellasRechazadas()
        return cambiadas
    }

    /**
     * Adopta en las fotos locales la huella y la nota que el servidor registró para ellas.
     *
     * Se cruzan las piezas por la ruta local, no por el índice: la lista devuelta la ordenó el
     * servidor y no necesariamente viene como se mandó.
     */
    private fun adoptarFotos(visitaId: String, servidor: JsonObject) {
        val registradas = servidor["fotos"] as? JsonArray ?: return
        // Entries with the same route collapse, and the later one wins.
        val porRuta = registradas.filterIsInstance<JsonObject>().associateBy { it.textoONulo("ruta") }

        for (local in base.fotoQueries.deVisita(visitaId).executeAsList()) {
            val aceptada = porRuta[local.ruta]
            if (aceptada != null) {
                // The hash is stored lowercased, so hex case from the server never matters.
                aceptada.textoONulo("sha256")
                    ?.let { base.fotoQueries.anotarHuellaDelServidor(it.lowercase(), local.foto_id) }
            }

            // Una nota escrita en este teléfono no se pisa nunca.
            if (local.nota_propia != 1L) {
                // With no server entry for this photo, a non-blank local note is flagged as its
                // own, so later reconciliations leave it alone. A matching entry with missing
                // fields writes empty strings.
                when {
                    aceptada != null -> base.fotoQueries.adoptarNota(
                        aceptada.textoONulo("descripcion") ?: "", aceptada.textoONulo("etiqueta") ?: "", local.foto_id,
                    )
                    local.descripcion.isNotBlank() || local.etiqueta.isNotBlank() ->
                        base.fotoQueries.notaPropia(local.foto_id)
                }
            }
        }
    }

    private fun marcarHuellasRechazadas() {
        for (item in base.porRevisarQueries.rechazosDeHuella().executeAsList()) {
            val estructurado = item.respuesta_servidor
                ?.let { runCatching { jsonCampo.parseToJsonElement(it) }.getOrNull() }
                ?.let { it as? JsonObject }
                ?: continue

            // Only fields shaped like fotos[n].sha256 count. A missing field also fails the `!=
            // true` test.
            if (estructurado.textoONulo("campo")?.matches(CAMPO_HUELLA) != true) continue
            val rutaCulpable = estructurado.textoONulo("ruta") ?: continue

            // La visita se saca del payload del comando rechazado.
            val payload = runCatching { jsonCampo.parseToJsonElement(item.payload) }
                .getOrNull()
                ?.let { it as? JsonObject }
                ?: continue

            // Items whose payload lacks visit_id are skipped and stay for review.
            val visitaId = payload.textoONulo("visit_id") ?: continue
            base.fotoQueries.rechazarHuella(visitaId, rutaCulpable)
        }
    }

    /** Borrador y evidencias de la visita según lo último que bajó el pull. */
    private fun delPull(visitaId: String): JsonObject? {
        // A missing or unparseable working-set row means there is nothing to merge.
        val fila = base.conjuntoTrabajoQueries.una("visitas", visitaId).executeAsOneOrNull() ?: return null
        val objeto = runCatching { jsonCampo.parseToJsonElement(fila.fila) }.getOrNull() as? JsonObject
            ?: return null
        // evidence_paths is renamed to evidencias, the key fusionar reads from an outbox response.
        return JsonObject(
            buildMap {
                objeto["borrador"]?.let { put("borrador", it) }
                objeto["evidence_paths"]?.let { put("evidencias", it) }
            },
        )
    }

    /** Devuelve 1 si el borrador local cambió (para que la lista avise), 0 si no. */
    private fun fusionar(visita: Visita_local, servidor: JsonObject): Int {
        // Sin borrador del servidor no hay nada que fusionar.
        val borradorEnServidor = servidor["borrador"]?.takeIf { it !is JsonNull } ?: return 0

        // The seed is the common base of the three-way merge. A missing or unparseable seed is
        // passed as null.
        val semilla = BorradorVisita.hidratar(
            visita.borrador_semilla?.let { runCatching { jsonCampo.parseToJsonElement(it) }.getOrNull() },
            FusionDeBorradores.idsPorPosicion(visita.visita_id),
        )

        val delServidor = BorradorVisita.hidratar(borradorEnServidor, FusionDeBorradores.idsPorPosicion(visita.visita_id))

        val delTelefono = VisitaLocal.desde(visita, uuid::nuevo)
        // Non-string and null entries are dropped rather than failing the merge.
        val evidenciasDelServidor = (servidor["evidencias"] as? JsonArray)
            .orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

        val ahora = iso(reloj.ahora())
        // Sólo se avisa de conflictos en visitas que ya tenían versión.
        val fusionado = FusionDeBorradores.fusionar(
            base = semilla,
            telefono = delTelefono.borrador,
            servidor = delServidor,
            evidenciasTelefono = delTelefono.evidencias,
            evidenciasServidor = evidenciasDelServidor,
            ahora = ahora,
            telefonoEscribio = visita.version > 0,
        )

        // Equal to what the phone already has: nothing is written or enqueued, and the list is not
        // notified.
        if (fusionado.borrador == delTelefono.borrador && fusionado.evidencias == delTelefono.evidencias) {
            return 0
        }

        val evidenciasFusionadas = JsonArray(fusionado.evidencias.map { JsonPrimitive(it) }).toString()

        // Visita sin versión propia: se adopta lo del servidor.
        if (visita.version == 0L) {
            base.visitaQueries.adoptarDelServidor(
                borrador = fusionado.borrador.aLocal().toString(),
                evidencias = evidenciasFusionadas,
                actualizada_en = ahora,
                visita_id = visita.visita_id,
            )
            return 1
        }

        base.visitaQueries.fusionarBorrador(
            borrador = fusionado.borrador.aLocal().toString(),
            evidencias = evidenciasFusionadas,
            actualizada_en = ahora,
            visita_id = visita.visita_id,
        )

        // Lo fusionado vuelve a salir: como avance si se sigue capturando, o en el cierre pendiente.
        val recien = base.visitaQueries.una(visita.visita_id).executeAsOne()
        if (recien.estado == EstadoLocal.CAPTURANDO.clave) {
            encolarAvanceDeVisita(this.base, uuid, recien)
        } else {
            CapturaDeVisitas.actualizarCierrePendiente(this.base, recien, uuid)
        }

        return 1
    }

    private companion object {
        // Campo de un rechazo que apunta a la huella de una foto.
        private val CAMPO_HUELLA = Regex("""^fotos\[\d+]\.sha256$""")
    }
}
