package com.brivodex.acoply.campo.datos

/** Payload + respuesta cruda del servidor de un comando por revisar. */
data class Textos(val payload: String, val respuesta_servidor: String?)
