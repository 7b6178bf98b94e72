/*
 * Stores each emitted EstadoMotor in the motor field of the view model's UI state, using update so
 * the other fields stay as they were.
 */
package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sync.EstadoMotor
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class EstadoUiMotorCollector(private val viewModel: CampoViewModel) : FlowCollector<EstadoMotor> {
    override suspend fun emit(motor: EstadoMotor) {
        viewModel._ui.update { it.copy(motor = motor) }
    }
}
