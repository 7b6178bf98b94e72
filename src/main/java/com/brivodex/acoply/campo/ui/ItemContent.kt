/*
 * Renders the review row for one list index, wrapping it in FilaCaptura and choosing its texts and
 * buttons from flags on the CapturaVista at that index. Each button's click handler is an action
 * object built inside remember, so it is rebuilt only when its keys change, not on every
 * recomposition.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.CapturaVista
import com.brivodex.acoply.campo.sync.CapturasNoEntregadas

import kotlinx.coroutines.CoroutineScope

/** Draws one capture of the review list with its retry, archive and set-aside actions. */
internal class ItemContent(
    private val items: List<CapturaVista>,
    private val alcance: CoroutineScope,
    private val vm: CampoViewModel,
    private val apartando: MutableState<Pair<CapturaVista, CapturasNoEntregadas.Alcance>?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the index must refer to this
        // same list.
        val vista: CapturaVista = items[index]
        FilaCaptura(vista = vista) {
            // The waiting notice appears only for a positive count: with 0 it is left out, with 3
            // it shows. Both the count and archivada go to textoEsperanDetras.
            if (vista.esperanDetras > 0) {
                Text(
                    text = textoEsperanDetras(vista.esperanDetras, vista.archivada),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(space = 8.dp)) {
                if (vista.reintentable) {
                    TextButton(
                        onClick = remember(vm, vista) { ReintentarAccion(vm, vista) },
                        content = ComposableSingletonsPantallasColaKt.textoReintentar
                    )
                }
                // Hidden once the capture is archived, so an archived capture does not offer the
                // archive action again.
                if (!vista.archivada) {
                    TextButton(
                        onClick = remember(vm, vista) { ArchivarAccion(vm, vista) },
                        content = ComposableSingletonsPantallasColaKt.textoEntendido
                    )
                }
            }
            if (vista.apartable) {
                // alcance joins vm and vista as a key because the action is built with it, so a
                // new scope yields a new action.
                TextButton(
                    onClick = remember(alcance, vm, vista) {
                        // Receives the shared apartando state, the same holder every row
                        // is given.
                        ApartarAccion(alcance, vm, vista, apartando)
                    }
                ) {
                    // The text builder is called with this, the button's RowScope receiver, as its
                    // argument.
                    ApartarTextoContenido(vista = vista)(this)
                }
            }
        }
    }
}
