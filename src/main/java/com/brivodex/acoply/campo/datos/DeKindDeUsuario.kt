package com.brivodex.acoply.campo.datos

/** Un cambio del kind de usuario; subido_en queda nulo mientras no se sube. */
data class DeKindDeUsuario(
    val client_uuid: String,
    val secuencia: Long,
    val payload: String,
    val subido_en: String?,
)
