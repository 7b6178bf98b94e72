/*
 * Exception carrying only a message and an optional cause.
 */
package com.brivodex.acoply.campo

class ErrorTransitorio(mensaje: String, causa: Throwable? = null) : Exception(mensaje, causa)
