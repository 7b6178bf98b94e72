package com.brivodex.acoply.campo.dominio.mezcla

/**
 * Plan de mezcla en tanque: [pasos] en el orden de carga, con sus avisos.
 */
data class ResultadoMezcla(
    val pasos: List<PasoDeCarga>,
    val avisos: List<AvisoMezcla>,
    val phiDias: Int?,
    /** YYYY-MM-DD a partir de la cual se puede cosechar, o null. */
    val cosechaSeguraDesde: String?,
    /** Productos cargados que no traen PHI capturado. */
    val sinPhi: List<String>,
    /** Prueba de jarra, o null. */
    val jarra: PruebaDeJarra?,
    /** Frase de veredicto. */
    val veredicto: String,
)
