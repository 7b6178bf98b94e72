package com.brivodex.acoply.campo.ui

import androidx.compose.runtime.MutableState
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.CapturaVista
import com.brivodex.acoply.campo.sync.CapturasNoEntregadas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Calcula qué se apartaría junto con la captura y, si hay un alcance, lo guarda con
 * la captura en `apartando`.
 */
internal class ApartarAccion(
    private val alcance: CoroutineScope,
    private val vm: CampoViewModel,
    private val c: CapturaVista,
    private val apartando: MutableState<Pair<CapturaVista, CapturasNoEntregadas.Alcance>?>,
) : () -> Unit {
    override fun invoke() {
        // Launched on alcance, so the click returns before the scope is computed.
        alcance.launch {
            val resultado = vm.alcanceDeApartar(c.clientUuid)
            // A null result leaves apartando untouched, so nothing is offered for confirmation.
            if (resultado != null) {
                apartando.value = c to resultado
            }
        }
    }
}
