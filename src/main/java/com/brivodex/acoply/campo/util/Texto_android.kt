package com.brivodex.acoply.campo.util

import java.text.Normalizer

private val COMBINANTES = Regex("\\p{Mn}+")

/** Descompone con NFD y quita lo que case con [COMBINANTES]. */
fun sinMarcasDiacriticas(texto: String): String =
    Normalizer.normalize(texto, Normalizer.Form.NFD).replace(COMBINANTES, "")
