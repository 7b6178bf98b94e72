package com.brivodex.acoply.campo.sync

import com.brivodex.acoply.campo.fotos.SubidorFotos

/**
 * Lo que arroja una vuelta completa: lo de los comandos y, si lo hay,
 * lo de las fotos.
 */
data class ResultadoVuelta(
    val sync: ResumenSync,
    val fotos: SubidorFotos.Resumen?,
)
