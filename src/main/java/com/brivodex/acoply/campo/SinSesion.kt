package com.brivodex.acoply.campo

/**
 * No hay sesión iniciada.
 */
internal class SinSesion : Exception("sin sesión")
