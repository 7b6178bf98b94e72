/*
 * Holds the application form's editable fields as raw text and turns them into a NuevaAplicacion
 * for a given Huerta. The date stays as ISO text until fecha parses it, and nueva reads fecha, so
 * the text must be a valid ISO date first.
 */
package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.NuevaAplicacion
import kotlinx.datetime.LocalDate

/**
 * Estado del formulario de aplicación.
 *
 * La fecha se guarda como texto ISO; [fecha] la interpreta como [LocalDate].
 */
data class FormAplicacion(
    val fechaIso: String,
    val renglones: List<RenglonEditado> = emptyList(),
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
    val mostrarErrores: Boolean = false,
) {
    /**
     * Parsed again on each access; text not in ISO form makes LocalDate.parse throw.
     */
    val fecha: LocalDate get() = LocalDate.parse(fechaIso)

    /**
     * Each row goes through aRenglon, other fields pass unchanged as strings, and mostrarErrores
     * is left out.
     */
    fun nueva(h: Huerta) = NuevaAplicacion(
        h, fecha,
        renglones.map(RenglonEditado::aRenglon),
        volumenAgua, equipo, aplicador, epp,
        objetivo, tempC, vientoKmh, humedad,
        mercados, notas,
    )
}
