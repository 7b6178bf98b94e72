package com.brivodex.acoply.campo.datos

/**
 * Comando rechazado que queda por revisar hasta que se archive (`archivado_en`).
 * Guarda el `payload`, un `resumen` legible y la `respuesta_servidor` cruda con el
 * motivo de la falla.
 */
data class Por_revisar(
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
    val motivo: String?,
    val respuesta_servidor: String?,
    val rechazado_en: String,
    val archivado_en: String?,
    val secuencia: Long?,
)
