package com.brivodex.acoply.campo

/** Cuenta las capturas aún sin entregar de [uuid]; si la consulta falla, 0. */
internal fun contarArchivadas(model: CampoViewModel, uuid: String): Long =
    try {
        // A failed count reads as 0, so it never blocks closing.
        model.c.noEntregadas.contar(uuid)
    } catch (_: Throwable) {
        0
    }
