package com.brivodex.acoply.campo.ui.visita

import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.campo.dominio.AccionDeCampo
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.visita.ResumenVisita
import com.brivodex.acoply.campo.dominio.visita.Situacion
import com.brivodex.acoply.campo.dominio.visita.VisitaRemota
import com.brivodex.acoply.campo.drenado.motivoParaNoTomar

/** Toma la visita remota si lo dejan el permiso en vivo y el estado del
 *  drenado; si no, falla con [VisitaNoPermitida] y su motivo. Se indica si
 *  la visita estaba perdida. */
internal suspend fun tomarVisitaRemota(
    contenedor: Contenedor,
    remota: VisitaRemota,
    huerta: Huerta,
    visita: ResumenVisita,
): Result<String> = runCatching {
    // Permission is decided for the remote visit's orgId, not the huerta's.
    val d = contenedor.permisos.decidir(remota.orgId, AccionDeCampo.VISITA, huerta.id)
    d.motivo?.let { throw VisitaNoPermitida(it) }

    // Checked after the permission, so a permission motivo wins. Any non-null drain motivo blocks
    // the take.
    motivoParaNoTomar(contenedor.drenado.estado.value)?.let { throw VisitaNoPermitida(it) }

    // Only a Perdida situacion counts as lost.
    contenedor.visitas.tomar(
        remota = remota,
        huerta = huerta,
        perdida = visita.situacion is Situacion.Perdida,
    )
}
