package com.brivodex.acoply.campo.ui.visita

import androidx.compose.runtime.MutableState

import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.campo.dominio.AccionDeCampo
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.visita.TipoVisita

/** Crea la visita de la huerta si el permiso en vivo lo deja; si no, falla con
 *  [VisitaNoPermitida] y su motivo. Un tipo no reconocido se toma como
 *  diagnóstico. Devuelve el id de la visita creada. */
internal suspend fun crearVisitaNueva(
    contenedor: Contenedor,
    huerta: Huerta,
    tipo: MutableState<String>,
    objetivo: MutableState<String>,
): Result<String> = runCatching {
    // Any non-null motivo blocks the visit. runCatching turns the throw into a failed Result that
    // carries that motivo.
    val d = contenedor.permisos.decidir(huerta.orgId, AccionDeCampo.VISITA, huerta.id)
    d.motivo?.let { throw VisitaNoPermitida(it) }

    // Reached only after the permission check passed.
    contenedor.visitas.crear(
        huerta = huerta,
        tipo = TipoVisita.de(tipo.value) ?: TipoVisita.DIAGNOSTICO,
        objetivo = objetivo.value,
    )
}
