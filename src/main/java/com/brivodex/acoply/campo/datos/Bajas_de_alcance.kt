package com.brivodex.acoply.campo.datos

// Registro de una baja de alcance de una organización, con lo que
// quedó por revisar.
data class Bajas_de_alcance (
    val id: Long,
    val usuario_id: String,
    val org_id: String,
    val org_nombre: String?,
    val ocurrida_en: String,
    val filas_borradas: Long,
    val capturas_a_revisar: Long,
    val fotos_a_revisar: Long,
    val vista_en: String?,
    val volvio_en: String?,
)
