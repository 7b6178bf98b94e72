/*
 * Draws one task card per list position. It takes the TareaVista at index and decides whether the
 * card may be moved. It builds a remembered state-choice handler bound to that task, then passes
 * these to TarjetaTareaConEstado.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.Decision
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.TareaVista
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea

class ItemsContenidoTareasCerradas(
    private val items: List<TareaVista>,
    private val esAsesor: Boolean,
    private val mover: Decision?,
    private val vm: CampoViewModel,
    private val huerta: State<Huerta?>,
    private val pidiendo: MutableState<Pair<TareaVista, EstadoTarea>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val v = items[index]
        // The card is movable only when a decision exists and permits it, so a null mover gives
        // false.
        val movible = mover != null && mover.permitida
        // Recuerda el manejador de elección mientras no cambien sus dependencias; pidiendo is not
        // compared, so a change to it alone keeps the old handler.
        val enPedirEstado: (EstadoTarea) -> Unit = remember(esAsesor, vm, huerta, v) {
            EleccionEstadoTareaCerrada(v, esAsesor, vm, pidiendo, huerta)
        }
        TarjetaTareaConEstado(
            tareaVista = v,
            esAsesor = esAsesor,
            movible = movible,
            enPedirEstado = enPedirEstado,
        )
    }
}
