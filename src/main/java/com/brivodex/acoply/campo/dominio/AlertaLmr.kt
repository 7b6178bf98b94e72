package com.brivodex.acoply.campo.dominio

/**
 * Alerta de cumplimiento LMR de un ingrediente activo en un mercado.
 */
data class AlertaLmr(
    val ingrediente: String,
    val mercadoCodigo: String,
    val mercadoEtiqueta: String,
    val estado: EstadoLmr,
    val valorMgKg: Double?,
    val nota: String?,
    /** Texto listo para representar el estado. */
    val mensaje: String,
)
