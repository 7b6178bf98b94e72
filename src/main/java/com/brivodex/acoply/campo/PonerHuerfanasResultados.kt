package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.fotos.FotosDeCamara
import com.brivodex.acoply.campo.fotos.GrupoHuerfanas

/**
 * Adjunta cada foto huérfana del grupo al destino y devuelve el resultado de
 * cada una. Si una falla, su resultado es [FotosDeCamara.ResultadoAdjuntar.NoEntro]
 * con el tipo del error.
 */
internal fun ponerHuerfanasResultados(
    grupo: GrupoHuerfanas,
    viewModel: CampoViewModel,
    destino: String,
    usuario: String,
    confirmado: Boolean,
): List<FotosDeCamara.ResultadoAdjuntar> =
    grupo.nombres.map { nombre ->
        try {
            // One result per name, in the order of grupo.nombres, so the list always matches the
            // group's size.
            FotosDeCamara.adjuntarHuerfana(
                viewModel.c,
                nombre,
                destino,
                usuario,
                confirmado,
            )
        } catch (e: Throwable) {
            // A failure never stops the remaining names; only the error's class name is kept.
            FotosDeCamara.ResultadoAdjuntar.NoEntro("No se pudo (${e.javaClass.simpleName}).")
        }
    }
