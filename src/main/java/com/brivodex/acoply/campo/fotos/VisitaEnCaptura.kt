package com.brivodex.acoply.campo.fotos

/** La visita a la que se adjuntan las fotos que se capturan. */
public data class VisitaEnCaptura(
    val id: String,
    val etiqueta: String,
    val orgId: String = "",
    val huertaId: String = "",
)
