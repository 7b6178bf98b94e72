package com.brivodex.acoply.campo.sync

/**
 * Un alcance (organización) dado de baja durante la sincronización, con el recuento
 * de lo que se borró y de lo que queda por revisar.
 */
data class BajaDeAlcance(
    val orgId: String,
    val nombre: String?,
    val filasBorradas: Long,
    /** Cuántas capturas de este alcance quedan por revisar. */
    val capturasARevisar: Long,
    val ocurridaEn: String,
    /** Cuántas fotos de este alcance quedan por revisar. */
    val fotosARevisar: Long = 0,
)
