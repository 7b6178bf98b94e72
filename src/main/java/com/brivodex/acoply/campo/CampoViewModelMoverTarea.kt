package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.dominio.ResultadoTarea
import com.brivodex.acoply.campo.dominio.TareaVista
import com.brivodex.acoply.campo.dominio.etiquetaEstadoTarea
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.sync.ProgramadorSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate

/**
 * Mueve una tarea: la decisión, la confirmación del asesor (solo si lo
 * es) y el registro van en IO. [alResultado]=null: el error se avisa
 * como mensaje. Un fallo al guardar se avisa y lo escrito sigue en
 * pantalla.
 */
internal suspend fun moverTareaSuspend(
    esAsesor: Boolean, alResultado: ((String?) -> Unit)?,
    model: CampoViewModel,
    nuevo: EstadoTarea, v: TareaVista, motivo: String?,
    huerta: String?, fechaRealizada: LocalDate?,
) {
    // The decision runs first; when it gives a motivo, nothing is confirmed or recorded.
    val decision = withContext(Dispatchers.IO) {
        decidirTarea(model, v)
    }
    decision.motivo?.let {
        avisarResultado(alResultado, model, it)
        return
    }
    // && short-circuits, so esAsesorDeTarea only runs when esAsesor is true.
    val asesorConfirmado = esAsesor && withContext(Dispatchers.IO) {
        esAsesorDeTarea(model, v)
    }
    val resultado = withContext(Dispatchers.IO) {
        moverTareaR(
            model, v, nuevo, motivo, asesorConfirmado, huerta, fechaRealizada,
        )
    }
    // On failure only the message is given; the user is asked to stay and retry.
    resultado.exceptionOrNull()?.let {
        avisarResultado(
            alResultado, model,
            "No se guardó. Lo que escribiste sigue en esta pantalla: " +
                "no salgas, inténtalo otra vez; si sigue igual, avisa a soporte.",
        )
        return
    }
    // getOrThrow cannot throw here, since a failure already returned above.
    when (val tarea = resultado.getOrThrow()) {
        is ResultadoTarea.Encolada -> {
            // Encolada counts as success for the caller, yet the saved-on-phone notice is always
            // shown.
            alResultado?.invoke(null)
            model.aviso(
                "«" + etiquetaEstadoTarea(nuevo) + "» guardado en el " +
                    "teléfono. Se sube solo cuando haya señal.",
            )
            // Uploading waits for network, so sync is scheduled on reconnect.
            ProgramadorSync.alVolverLaRed(model.app)
        }
        // No change is success with no message.
        ResultadoTarea.SinCambio -> alResultado?.invoke(null)
        is ResultadoTarea.Invalida -> avisarResultado(
            alResultado, model, tarea.motivo,
        )
    }
}

/** Entrega el mensaje a [alResultado] si lo hay; si no, lo avisa. */
private suspend fun avisarResultado(
    alResultado: ((String?) -> Unit)?,
    model: CampoViewModel,
    motivo: String,
) {
    if (alResultado != null) alResultado(motivo) else model.aviso(motivo)
}
