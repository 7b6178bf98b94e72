package com.brivodex.acoply.campo.sync

import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Visita_local
import com.brivodex.acoply.campo.dominio.visita.CapturaDeVisitas
import com.brivodex.acoply.campo.dominio.visita.VisitaLocal
import com.brivodex.acoply.campo.util.GeneradorUuidV7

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
        payload_json = CapturaDeVisitas.payloadDeAvance(base, local).toString(),
        resumen = CapturaDeVisitas.resumenDeAvance(CapturaDeVisitas.nombreDeHuerta(base, local.huertaId)),
        huerta_id = local.huertaId,
    )
    // Storing the new key here is what lets the next autosave find and replace this draft.
    base.visitaQueries.marcarEncolada(
        actualizada_en = f.version,
        ultimo_borrador_uuid = clave,
        visita_id = f.visita_id,
    )
}
