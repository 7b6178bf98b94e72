package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea

/**
 * Una tarea lista para dibujar en un listado: la tarea más el estado, el motivo y las banderas con que se muestra.
 */
data class TareaVista(
    val tarea: Tarea,
    val estado: EstadoTarea,
    val motivo: String?,
    val sinSubir: Boolean,
    val rechazo: String?,
    val vencida: Boolean,
)
