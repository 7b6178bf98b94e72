package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.version.PendientesDelTelefono

/** Junta los tres conteos en un [PendientesDelTelefono]. */
internal fun pendientesDelTelefono(
    capturas: Long,
    fotos: Long,
    visitasConAvance: Long,
): PendientesDelTelefono = PendientesDelTelefono(capturas, fotos, visitasConAvance)
