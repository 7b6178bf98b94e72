package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivodex.acoply.campo.dominio.CapturaVista

/** Contenido de cada item de la lista de pendientes: una fila por captura. */
class ContenidoDeItem(private val items: List<CapturaVista>) {
    /**
     * scope goes unused; items must hold an entry at index, otherwise this throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        FilaCaptura(items[index])
    }
}
