package com.brivodex.acoply.campo.datos

/** Una entrada del conjunto de trabajo: id, fila, último recibido. */
data class Conjunto_trabajo(
    val entidad: String,
    val id: String,
    val org_id: String?,
    val huerta_id: String?,
    val fila: String,
    val recibido_en: String,
)
