package com.brivodex.acoply.campo.dominio.reglas

/**
 * Resultado de [Adherencia]. [score] es 0..100 (redondeado) o null si no hay
 * ninguna tarea exigible. Los demas campos cuentan cada estado.
 */
data class ResultadoAdherencia(
    val score: Int?,
    val exigibles: Int,
    val hechas: Int,
    val enProceso: Int,
    val pendientes: Int,
    val noPudo: Int,
    val canceladas: Int,
)
