package com.brivodex.acoply.campo.datos

/**
 * Una fila del outbox: un registro que va hacia el servidor.
 *
 * @property payload JSON del registro.
 */
data class Outbox(
    val secuencia: Long,
    val client_uuid: String,
    val kind: String,
    val org_id: String,
    val usuario_id: String,
    val captured_at: String,
    val gps_fix_at: String?,
    val schema_version: Long,
    val payload: String,
    val resumen: String,
    val huerta_id: String?,
    val intentos: Long,
    val ultimo_error: String?,
    val ultimo_intento: String?,
    val subido_en: String?,
    val estado_servidor: String?,
    val respuesta_servidor: String?,
    val intentos_error_interno: Long,
)
