package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.version.PendientesDelTelefono

/** Junta los tres conteos en un [PendientesDelTelefono]. */
internal fun pendientesDelTelefono(
    envio: Long,
    entrega: Long,
    pedidos: Long,
): PendientesDelTelefono = PendientesDelTelefono(envio, entrega, pedidos)
