package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea

/**
 * Cambio de estado de una tarea hecho en este aparato, con su motivo y si ya se subió.
 */
data class CambioLocalTarea(
    val clientUuid: String,
    val tareaId: String,
    val estado: EstadoTarea,
    val motivo: String?,
    val subido: Boolean,
    val actualizadaEnServidor: String?,
    val secuencia: Long? = null,
)
