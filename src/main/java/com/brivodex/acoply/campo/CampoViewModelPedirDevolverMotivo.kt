package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sync.CapturasNoEntregadas

/** Motivo para no devolver el grupo, o null si se puede o si la
 *  consulta falla. */
internal fun motivoNoDevolver(
    model: CampoViewModel,
    uuid: String,
    grupo: CapturasNoEntregadas.Grupo,
): String? =
    try {
        // A failed query yields null, which lets the group be returned.
        model.c.noEntregadas.motivoParaNoDevolver(uuid, grupo.padre.client_uuid)
    } catch (_: Throwable) {
        null
    }
