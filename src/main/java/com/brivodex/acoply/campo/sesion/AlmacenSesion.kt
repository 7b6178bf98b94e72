/*
 * Contract for one stored Sesion; leer yields null when none exists.
 */
package com.brivodex.acoply.campo.sesion

interface AlmacenSesion {
    fun leer(): Sesion?
    fun guardar(sesion: Sesion)
    fun borrar()
}
