package com.brivodex.acoply.campo.util

import java.text.Normalizer

private val COMBINANTES = Regex("")

/** Descompone con NFD y quita lo que case con [COMBINANTES]. */
actual fun sinMarcasDiacriticas(texto: String): String =
    Normalizer.normalize(texto, Normalizer.Form.NFD).replace(COMBINANTES, "")
