package com.brivodex.acoply.campo.dominio.visita

/** Sugerencias de categorías y agentes para los hallazgos. */
data class Sugerencias(
    val categorias: List<String> = emptyList(),
    val agentes: List<String> = emptyList(),
)
