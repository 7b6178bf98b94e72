package com.brivodex.acoply.campo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Each emitted value replaces fotosPendientes; update keeps the other fields.
 */
internal class EstadoUiValorCollector(private val viewModel: CampoViewModel) : FlowCollector<Long> {
    override suspend fun emit(valor: Long) {
        viewModel._ui.update { it.copy(fotosPendientes = valor) }
    }
}
