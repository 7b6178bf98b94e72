/*
 * Returns a message when a visit still in CAPTURANDO has its close command listed, unarchived,
 * among the entries to review; otherwise null.
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Por_revisar
import com.brivodex.acoply.campo.dominio.RepositorioCampo

internal fun cierreRechazado(
    local: VisitaLocal?,
    porRevisar: List<Por_revisar>,
): String? {
    if (local?.estado != EstadoLocal.CAPTURANDO) return null
    val comando = local.comandoCierre ?: return null
    // The first unarchived entry whose client_uuid equals the command id supplies the text.
    return porRevisar
        .firstOrNull { it.client_uuid == comando && it.archivado_en == null }
        ?.run { RepositorioCampo.motivoLegible(motivo, respuesta_servidor) }
}
