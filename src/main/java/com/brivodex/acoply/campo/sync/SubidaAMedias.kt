package com.brivodex.acoply.campo.sync

/**
 * La subida terminó a medias: [lotes] lote(s) quedaron a medio aislar.
 */
class SubidaAMedias(
    val lotes: Int,
) : Exception("subida incompleta: $lotes lote(s) a medio aislar")
