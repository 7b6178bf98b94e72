package com.brivodex.acoply.campo.dominio.visita

/**
 * Resumen de una visita: su lado remoto y su lado local, si los hay, su situación y sus
 * pendientes.
 */
data class ResumenVisita(
    val id: String,
    val tipo: String,
    val remota: VisitaRemota?,
    val local: VisitaLocal?,
    val situacion: Situacion,
    val pendientes: Long
)
