package com.brivodex.acoply.campo

/**
 * La sesión del usuario [usuarioId] venció.
 */
internal class SesionVencida(val usuarioId: String) : Exception("sesión vencida")
