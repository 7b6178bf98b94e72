package com.brivodex.acoply.campo.dominio

/** Estado de una labor completada. */
const val ESTADO_COMPLETADO = "Completado"

/** Estado de una labor pendiente. */
const val ESTADO_PENDIENTE = "Pendiente"

/**
 * Estados que se pueden elegir para una labor: completado o pendiente.
 */
val ESTADOS_DE_LABOR: List<String> = listOf(ESTADO_COMPLETADO, ESTADO_PENDIENTE)
