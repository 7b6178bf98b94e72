package com.brivodex.acoply.campo.util

/**
 * Forma comparable para buscar por texto: pasa por [sinMarcasDiacriticas],
 * en minúsculas y recortada.
 */
fun normalizarNombre(texto: String): String =
    sinMarcasDiacriticas(texto).lowercase().trim()
