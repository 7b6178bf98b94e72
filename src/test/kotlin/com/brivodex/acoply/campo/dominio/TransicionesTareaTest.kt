/*
 * Pins the exact, ordered list of next states that opcionesDeEstado offers for a task state and
 * role.
 */
package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea.CANCELADA
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea.EN_PROCESO
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea.HECHA
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea.NO_PUDE
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea.PENDIENTE
import org.junit.Assert.assertEquals
import org.junit.Test

class TransicionesTareaTest {

    @Test
    fun opcionesDeCadaEstado() {
        // For an adviser, CANCELADA comes last, and the current state never appears in its own
        // list.
        assertEquals(listOf(HECHA, NO_PUDE, PENDIENTE, CANCELADA), opcionesDeEstado(EN_PROCESO, esAsesor = true))
        // Without the adviser flag, CANCELADA is not offered.
        assertEquals(listOf(HECHA, EN_PROCESO, NO_PUDE), opcionesDeEstado(PENDIENTE, esAsesor = false))
        // Una hecha no vuelve a pendiente ni a "no se pudo".
        assertEquals(listOf(EN_PROCESO, CANCELADA), opcionesDeEstado(HECHA, esAsesor = true))
        assertEquals(listOf(EN_PROCESO, PENDIENTE, CANCELADA), opcionesDeEstado(NO_PUDE, esAsesor = true))
        // La cancelada es terminal.
        assertEquals(emptyList<Any>(), opcionesDeEstado(CANCELADA, esAsesor = true))
    }
}
