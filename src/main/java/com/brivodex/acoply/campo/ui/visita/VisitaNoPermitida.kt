package com.brivodex.acoply.campo.ui.visita

/**
 * Internal to the module; motivo becomes the exception message.
 */
internal class VisitaNoPermitida(motivo: String) : Exception(motivo)
