package com.brivodex.acoply.campo.dominio.mezcla

/**
 * La prueba de jarra: cuántos litros, el paso a paso, cuánto reposa y qué mirar.
 */
data class PruebaDeJarra(
    val litros: Double,
    val pasos: List<String>,
    val minutosReposo: Int,
    val queBuscar: List<String>,
)
