package com.brivodex.acoply.sonda

/** Error al hablar con la sonda. */
class ErrorSonda(motivo: String) : Exception(motivo)
