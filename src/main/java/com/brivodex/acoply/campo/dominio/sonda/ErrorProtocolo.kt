/*
 * A plain Exception subclass whose only input is its message text.
 */
package com.brivodex.acoply.campo.dominio.sonda

class ErrorProtocolo(mensaje: String) : Exception(mensaje)
