package com.brivodex.acoply.campo

/**
 * Acceso rechazado; por defecto el mensaje es el código "401".
 */
class NoAutorizado(mensaje: String = "401") : Exception(mensaje)
