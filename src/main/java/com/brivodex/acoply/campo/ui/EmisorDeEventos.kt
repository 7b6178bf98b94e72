package com.brivodex.acoply.campo.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.brivodex.acoply.campo.Evento

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Despachador de los eventos de salida del motor: abre la url, muestra un mensaje breve en [avisos], comparte
 * un texto o un archivo por la hoja nativa, o reinicia la app.
 */
internal class EmisorDeEventos(
    private val abrirUrl: (String) -> Unit,
    private val alcance: CoroutineScope,
    private val contexto: Context,
    private val avisos: SnackbarHostState,
) : FlowCollector<Evento> {
    /**
     * Each handler must return quickly, since events are handled one at a time in the collector's
     * coroutine.
     */
    override suspend fun emit(evento: Evento) {
        when (evento) {
            is Evento.AbrirUrl -> abrirUrl(evento.url)
            is Evento.Mensaje ->
                alcance.launch { avisos.showSnackbar(evento.texto) }
            // Texto → la hoja de compartir; archivo → se comparte con su tipo.
            is Evento.Compartir -> compartir(contexto, evento.texto)
            is Evento.CompartirArchivo -> compartirArchivo(contexto, evento.archivo, evento.tipo)
            Evento.Reiniciar -> reiniciar(contexto)
        }
    }
}
