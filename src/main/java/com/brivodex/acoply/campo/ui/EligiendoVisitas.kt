package com.brivodex.acoply.campo.ui

import androidx.compose.runtime.MutableState
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.fotos.GrupoHuerfanas
import com.brivodex.acoply.campo.fotos.VisitaEnCaptura
import kotlinx.coroutines.CoroutineScope

/**
 * Consulta las visitas en captura y guarda el grupo de fotos huérfanas junto con ellas
 * en `eligiendo`.
 */
internal class EligiendoVisitas(
    private val g: GrupoHuerfanas,
    private val vm: CampoViewModel,
    private val eligiendo: MutableState<Pair<GrupoHuerfanas, List<VisitaEnCaptura>>>,
) {
    /**
     * scope is ignored; eligiendo changes only after visitasEnCaptura returns, pairing g with that
     * list.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        eligiendo.value = g to vm.visitasEnCaptura()
    }
}
