package com.brivodex.acoply.campo.dominio

/**
 * Una aplicación tal como se muestra en la línea de tiempo.
 */
data class AplicacionVista(
    val id: String,
    val producto: String,
    val ingredientes: List<String>,
    val fechaAplicacion: String,
    val phiDias: Int?,
    val fechaSegura: String?,
    val fechaEsVistaPrevia: Boolean,
    /** Estado de captura; null si no aplica. */
    val captura: EstadoCaptura?,
)
