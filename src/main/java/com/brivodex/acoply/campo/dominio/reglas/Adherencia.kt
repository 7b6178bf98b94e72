package com.brivodex.acoply.campo.dominio.reglas

/**
 * Cumplimiento ponderado de un plan de trabajo. Logica pura y determinista.
 *
 * Ponderacion: HECHA = 2, EN_PROCESO = 1, PENDIENTE/NO_PUDE = 0. CANCELADA queda
 * excluida del denominador. Devuelve [score] = null si no hay ninguna tarea
 * exigible (todo cancelado/vacio).
 */
object Adherencia {
    fun calcular(estados: List<EstadoTarea>): ResultadoAdherencia {
        val hechas = estados.count { it == EstadoTarea.HECHA }
        val enProceso = estados.count { it == EstadoTarea.EN_PROCESO }
        val pendientes = estados.count { it == EstadoTarea.PENDIENTE }
        val noPudo = estados.count { it == EstadoTarea.NO_PUDE }
        val canceladas = estados.count { it == EstadoTarea.CANCELADA }

        val exigibles = hechas + enProceso + pendientes + noPudo
        // Without exigible tasks the division would be by zero, so score is null while canceladas
        // is still reported.
        if (exigibles == 0) return ResultadoAdherencia(null, 0, hechas, enProceso, pendientes, noPudo, canceladas)

        // Long keeps the products below from overflowing Int.
        val maximo = exigibles * 2L
        val ponderado = hechas * 2L + enProceso
        // Redondeo half-up con entero.
        val score = ((ponderado * 2 * 100 + maximo) / (2L * maximo)).toInt()
        return ResultadoAdherencia(score, exigibles, hechas, enProceso, pendientes, noPudo, canceladas)
    }
}
