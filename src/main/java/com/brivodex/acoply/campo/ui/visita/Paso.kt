package com.brivodex.acoply.campo.ui.visita

import com.brivodex.acoply.campo.dominio.visita.TipoVisita

/** Los pasos de una visita. Un diagnóstico pasa por los hallazgos; un
 *  seguimiento, por el seguimiento en su lugar. */
enum class Paso(val titulo: String) {
    CONTEXTO("Contexto"),
    SONDA("Suelo"),
    HALLAZGOS("Hallazgos"),
    SEGUIMIENTO("Seguimiento"),
    TAREAS("Tareas"),
    EVIDENCIA("Fotos"),
    CIERRE("Cierre");

    companion object {
        /**
         * This when is exhaustive, so a new TipoVisita won't compile until it is given its steps.
         */
        fun de(tipo: TipoVisita) = when (tipo) {
            // Each list keeps the enum order minus one step, HALLAZGOS or SEGUIMIENTO, never both.
            TipoVisita.DIAGNOSTICO -> listOf(
                CONTEXTO, SONDA, HALLAZGOS, TAREAS, EVIDENCIA, CIERRE
            )
            TipoVisita.SEGUIMIENTO -> listOf(
                CONTEXTO, SONDA, SEGUIMIENTO, TAREAS, EVIDENCIA, CIERRE
            )
        }
    }
}
