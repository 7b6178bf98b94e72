/*
 * Holds one immutable record of 27 string and numeric fields, some of them nullable; as a data
 * class it compares and hashes by value.
 */
package com.brivodex.acoply.campo.datos

/**
 * Every property is a val with no default, so each non-null field must be given at construction. A
 * changed value needs copy(...), which returns a new instance.
 */
data class Foto_local(
    val foto_id: String,
    val org_id: String,
    val visita_id: String,
    val hallazgo_uuid: String?,
    val usuario_id: String,
    val ruta: String,
    val archivo: String,
    val mime: String,
    val bytes: Long,
    val sha256: String,
    val descripcion: String,
    val etiqueta: String,
    val nota_propia: Long,
    val sha256_servidor: String?,
    val huella_rechazada: Long,
    val ancho: Long?,
    val alto: Long?,
    val estado: String,
    val tus_url: String?,
    val intentos: Long,
    val ultimo_error: String?,
    val ultimo_intento: String?,
    val creada_en: String,
    val subida_en: String?,
    val origen: String?,
    val subida_confirmada: String?,
    val estado_previo: String?,
)
