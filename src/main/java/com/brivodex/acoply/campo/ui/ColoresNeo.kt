package com.brivodex.acoply.campo.ui

import androidx.compose.ui.graphics.Color

/** Colores semánticos (éxito, aviso, peligro) y neutros del tema. */
data class ColoresNeo(
    val exito: Color, val exitoSuave: Color,
    val aviso: Color, val avisoSuave: Color,
    val peligroSuave: Color, val tenue: Color,
)
