/*
 * One-off UI actions: show a message, open a link, share text or a typed file, restart.
 */
package com.brivodex.acoply.campo

import java.io.File

sealed interface Evento {
    data class Mensaje(val texto: String) : Evento
    data class AbrirUrl(val url: String) : Evento
    data class Compartir(val texto: String) : Evento
    data class CompartirArchivo(val archivo: File, val tipo: String) : Evento
    data object Reiniciar : Evento
}
