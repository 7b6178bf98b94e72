package com.brivodex.acoply.campo.sesion

import kotlinx.serialization.Serializable

/** Organización del miembro y sus roles. */
@Serializable
data class Organizacion(val orgId: String, val nombre: String?, val roles: List<String> = emptyList())
