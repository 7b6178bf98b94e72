package com.brivodex.acoply.campo.dominio.sonda

/** Org, huerta y visita receptoras de la lectura. */
data class DestinoLectura(
    val orgId: String,
    val huertaId: String,
    val visitaId: String?,
    val cultivo: String?,
    val nombreHuerta: String,
)
