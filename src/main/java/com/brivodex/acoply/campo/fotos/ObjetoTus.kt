package com.brivodex.acoply.campo.fotos

import kotlinx.serialization.json.JsonObject

/**
 * Los datos con que se crea una subida TUS: el bucket y el nombre del objeto,
 * su tipo, su largo en bytes y los metadatos que lo acompañan.
 */
data class ObjetoTus(
    val bucket: String,
    val nombre: String,
    val tipo: String,
    val largo: Long,
    val metadatos: JsonObject,
)
