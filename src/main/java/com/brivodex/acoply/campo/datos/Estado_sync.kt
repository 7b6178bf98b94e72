package com.brivodex.acoply.campo.datos

/** Un par clave–valor del estado de sincronización. */
data class Estado_sync(
    val clave: String,
    val valor: String,
)
