package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.dominio.sonda.EstadoValidacion
import com.brivodex.acoply.campo.dominio.sonda.VariableSonda

/**
 * Una lectura capturada durante la visita.
 */
data class LecturaDeVisita(
    val clientUuid: String,
    val valores: Map<VariableSonda, Double>,
    val estado: EstadoValidacion?,
    val notas: List<String>,
    /** Ya se entregó al servidor. */
    val subida: Boolean,
    val capturadaEn: String,
    val estabilizada: Boolean?,
)
