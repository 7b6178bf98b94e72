/*
 * Groups a user's orphan camera photos, labelling each group through the view model's
 * nombreDeHuerta lookup.
 */
package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.fotos.FotosDeCamara
import com.brivodex.acoply.campo.fotos.GrupoHuerfanas
import com.brivodex.acoply.campo.fotos.agruparHuerfanas
import kotlinx.coroutines.CoroutineScope

internal class CampoViewModelGruposHuerfanas(
        private val viewModel: CampoViewModel,
        private val usuarioId: String,
    ) {

        suspend operator fun invoke(scope: CoroutineScope): List<GrupoHuerfanas> =
            runCatching {
                agruparHuerfanas(
                    FotosDeCamara.huerfanas(viewModel.c, usuarioId),
                    viewModel::nombreDeHuerta,
                )
            }
                .getOrElse { emptyList() }
    }
