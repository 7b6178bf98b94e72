package com.brivodex.acoply.campo.dominio

/**
 * Una tarea rechazada, con su texto y su secuencia opcional.
 */
data class RechazoTarea(
    val clientUuid: String,
    val texto: String,
    val secuencia: Long? = null,
)
