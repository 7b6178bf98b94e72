package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.dominio.ResultadoTarea
import com.brivodex.acoply.campo.dominio.TareaVista
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import kotlinx.datetime.LocalDate

/**
 * Cambia la tarea de su estado actual al nuevo; un fallo queda en el resultado.
 */
fun moverTareaR(
    model: CampoViewModel,
    vista: TareaVista,
    nuevo: EstadoTarea,
    motivo: String?,
    asesor: Boolean,
    huerta: String?,
    fechaRealizada: LocalDate?
): Result<ResultadoTarea> {
    // Runs with the model as receiver, so c is model.c; any thrown exception becomes a failed
    // Result instead of propagating.
    return model.runCatching {
        c.cambiarEstadoTarea.cambiar(vista.tarea, vista.estado, nuevo, motivo, asesor, huerta, fechaRealizada)
    }
}
