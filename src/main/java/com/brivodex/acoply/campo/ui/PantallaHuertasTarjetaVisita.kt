/*
 * Draws one lazy-list card for a visita without a huerta: the VisitaSinHuerta at the index goes to
 * TarjetaVisitaSinHuerta, and clicking the card sends vm to the Captura screen for that visita's
 * id.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.dominio.visita.VisitaSinHuerta

class PantallaHuertasTarjetaVisita(
    private val items: List<VisitaSinHuerta>,
    private val vm: CampoViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val sinHuerta = items[index]
        TarjetaVisitaSinHuerta(
            sinHuerta,
            {
                vm.ir(
                    PantallaDeVisita.Captura(
                        sinHuerta.visita.id
                    )
                )
            },
        )
    }
}
