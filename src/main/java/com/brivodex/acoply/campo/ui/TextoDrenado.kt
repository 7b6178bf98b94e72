package com.brivodex.acoply.campo.ui

/** Título y detalle de un texto de estado, con su [Tono]. */
data class TextoDrenado(val titulo: String, val detalle: String, val tono: Tono)
