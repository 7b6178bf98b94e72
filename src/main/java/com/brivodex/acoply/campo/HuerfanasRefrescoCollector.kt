/*
 * For each emitted user id, runs FotosDeCamara.adjuntarSelladas on the IO dispatcher when the id
 * is non-null, then calls refrescarHuerfanas.
 */
package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.fotos.FotosDeCamara
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class HuerfanasRefrescoCollector(private val viewModel: CampoViewModel) :
    FlowCollector<String?> {
    override suspend fun emit(usuarioId: String?) {
        if (usuarioId != null) {
            withContext(Dispatchers.IO) { FotosDeCamara.adjuntarSelladas(viewModel.c) }
        }
        // Also runs for a null id; withContext has already returned, so any attach is finished
        // before this refresh.
        viewModel.refrescarHuerfanas()
    }
}
