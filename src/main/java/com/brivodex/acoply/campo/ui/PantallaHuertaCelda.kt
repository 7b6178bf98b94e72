/*
 * Draws one lazy-list row: the CapturaVista at the given index goes to FilaCaptura.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivodex.acoply.campo.dominio.CapturaVista

class PantallaHuertaCelda(private val items: List<CapturaVista>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val vista = items[index]
        FilaCaptura(vista)
    }
}
