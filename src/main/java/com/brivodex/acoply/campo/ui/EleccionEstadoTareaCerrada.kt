/*
 * Adapts elegir into a one-argument handler: the task view, esAsesor flag, vm, pidiendo holder and
 * huerta state are fixed at construction, and only the chosen EstadoTarea arrives per call.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.TareaVista
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea

internal class EleccionEstadoTareaCerrada(
    private val vista: TareaVista,
    private val esAsesor: Boolean,
    private val vm: CampoViewModel,
    private val pidiendo: MutableState<Pair<TareaVista, EstadoTarea>?>,
    private val huerta: State<Huerta?>,
) : (EstadoTarea) -> Unit {
    /**
     * Keeps no state between calls; each choice is forwarded to elegir together with every
     * captured value.
     */
    override fun invoke(estado: EstadoTarea) {
        elegir(esAsesor, vm, pidiendo, huerta, vista, estado)
    }
}
