package com.brivodex.acoply.campo.dominio.visita

/** Se lanza al capturar sobre una visita que no acepta captura. */
class VisitaNoEditable(mensaje: String) : Exception(mensaje)
