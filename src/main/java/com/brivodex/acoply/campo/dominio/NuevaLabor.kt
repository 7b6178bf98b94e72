/*
 * Holds a new entry's fields; estado defaults to ESTADO_COMPLETADO and responsable to null.
 */
package com.brivodex.acoply.campo.dominio

import kotlinx.datetime.LocalDate

data class NuevaLabor(
    val huerta: Huerta,
    val tipo: String,
    val detalle: String,
    val fecha: LocalDate,
    val estado: String = ESTADO_COMPLETADO,
    val responsable: String? = null,
)
