package com.brivodex.acoply.campo.dominio.sonda

/**
 * Valores normalizados de una lectura de sonda.
 */
data class LecturaCanonica(
    val capturadaEn: String,
    /** Solo las variables reportadas; lo ausente queda ausente. */
    val valoresMedidos: Map<VariableSonda, Double>,
    /** Profundidad, cm. */
    val profundidadCm: Double?,
    /** Punto de la lectura; null si no hay uno. */
    val punto: String?,
    val origen: OrigenLectura,
    val estadoValidacion: EstadoValidacion,
    val razonValidacion: List<String>,
    /** Método con que se obtuvo N/P/K; null si no hay uno. */
    val metodoNpk: MetodoNpk?,
)
