package com.brivodex.acoply.campo.dominio

import kotlinx.datetime.LocalDate

/**
 * Todo lo que se reúne para registrar una aplicación.
 * Los valores de medida llegan como texto, tal como se capturaron.
 */
data class NuevaAplicacion(
    val huerta: Huerta,
    val fecha: LocalDate,
    val productos: List<RenglonProducto>,
    val volumenAgua: String = "",
    val equipo: String = "",
    val aplicador: String = "",
    val epp: Set<String> = emptySet(),
    val objetivo: String = "",
    val tempC: String = "",
    val vientoKmh: String = "",
    val humedad: String = "",
    val mercados: List<String> = emptyList(),
    val notas: String = "",
)
