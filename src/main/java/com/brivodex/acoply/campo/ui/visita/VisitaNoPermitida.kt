package com.brivodex.acoply.campo.ui.visita

/**
 * Private to this file; motivo becomes the exception message.
 */
private class VisitaNoPermitida(motivo: String) : Exception(motivo)
