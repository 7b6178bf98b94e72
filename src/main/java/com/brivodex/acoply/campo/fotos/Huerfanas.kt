package com.brivodex.acoply.campo.fotos

/** A qué visitas se puede mandar una foto apartada: si el origen se sabe, acotado a su
 *  organización, las de su huerta primero; si no, todas. */
fun destinosPara(g: GrupoHuerfanas, visitas: List<VisitaEnCaptura>) =
    if (g.orgId == null) visitas
    else visitas
        .filter { it.orgId == g.orgId }
        .sortedByDescending { it.huertaId == g.huertaId }

/** Agrupa las apartadas por visita, motivo y procedencia para mostrarlas. */
fun agruparHuerfanas(
    lista: List<FotosDeCamara.Huerfana>,
    nombreDeHuerta: (String) -> String?,
): List<GrupoHuerfanas> = lista
    .groupBy { Triple(it.visitaId, it.motivo, it.procedencia) }
    .map { (clave, fotos) ->
        val (visitaId, motivo, procedencia) = clave
        // One group per distinct visit, motive and origin. The same visit can appear more than
        // once if its photos were set aside for different reasons, and groups keep the order in
        // which their first photo appears. When the orchard is unknown or no longer on the phone,
        // the label falls back to whether a visit id exists.
        GrupoHuerfanas(
            visitaId = visitaId,
            // El nombre de la huerta se busca con lo que hay ahora en el teléfono.
            lugar = procedencia.huertaId?.let(nombreDeHuerta)
                ?: if (visitaId == null) "Sin visita reconocible" else "Visita que ya no está en el teléfono",
            motivo = motivo,
            nombres = fotos.map { it.nombre },
            orgId = procedencia.orgId,
            huertaId = procedencia.huertaId,
        )
    }

/** El aviso de las fotos apartadas. */
fun textoAvisoHuerfanas(n: Int): String =
    "${if (n == 1) "1 foto de la cámara no entró a su visita" else "$n fotos de la cámara no entraron a su visita"}. " +
        "Siguen guardadas y cifradas en el teléfono: míralas en «Por revisar» para " +
        "ponerlas en otra visita o avisar a soporte."

/** El texto que el trabajador puede pegarle a soporte. */
fun textoHuerfanasParaSoporte(grupos: List<GrupoHuerfanas>, version: String, equipo: String): String {
    // Counts photos, not groups.
    val n = grupos.sumOf { it.nombres.size }
    return buildString {
        appendLine("Acoply campo $version, $equipo.")
        append(
            if (n == 1) "1 foto de la cámara quedó apartada sin visita"
            else "$n fotos de la cámara quedaron apartadas sin visita",
        )
        appendLine(" (siguen cifradas en el teléfono; no borré la app ni sus datos):")
        for (g in grupos) {
            append("· ${g.nombres.size} — ${g.motivo}")
            if (g.visitaId != null) append(" Visita ${g.visitaId}.")
            appendLine()
        }
    }.trimEnd()
}

/** Explica qué pasó con las fotos que se pidió llevar a una visita. */
fun textoResultadoHuerfanas(r: List<FotosDeCamara.ResultadoAdjuntar>): String {
    // An empty list yields an empty string.
    val entraron = r.count { it == FotosDeCamara.ResultadoAdjuntar.Entro }
    val yaEstaban = r.count { it == FotosDeCamara.ResultadoAdjuntar.YaEstaba }
    val noEntraron = r.filterIsInstance<FotosDeCamara.ResultadoAdjuntar.NoEntro>()
    return buildList {
        if (entraron > 0) add(if (entraron == 1) "La foto quedó en la visita." else "$entraron fotos quedaron en la visita.")
        if (yaEstaban > 0) add(if (yaEstaban == 1) "Esa foto ya estaba en la visita." else "$yaEstaban fotos ya estaban en la visita.")
        if (noEntraron.isNotEmpty())
            add(
                (if (noEntraron.size == 1) "1 no quedó" else "${noEntraron.size} no quedaron") +
                    ": " + noEntraron.first().motivo + " Siguen apartadas, sin borrarse.",
            )
    }.joinToString(" ")
}
