package com.brivodex.acoply.campo

/**
 * La sesión pasó a otra cuenta; [esperado] es la que se esperaba.
 */
internal class SesionCambiada(val esperado: String) :
  Exception("la sesión cambió de cuenta")
