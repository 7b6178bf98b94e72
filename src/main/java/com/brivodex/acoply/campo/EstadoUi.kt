/*
 * Immutable snapshot of what the UI renders: setup, session, pending counts, sync engine, login
 * flow and navigation stack.
 */
package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sesion.EstadoSesion
import com.brivodex.acoply.campo.sso.ResultadoSso
import com.brivodex.acoply.campo.sync.EstadoMotor

/**
 * Defaults describe a fresh start with no session, zero counts and only Pantalla.Huertas on the
 * stack; pila must never be empty, since last() throws.
 */
data class EstadoUi(
    val listo: Boolean = false,
    val errorAlPreparar: String? = null,
    val llaveIlegible: LlaveSinAbrir? = null,
    val abriendo: Boolean = false,
    val sesion: EstadoSesion = EstadoSesion.SinSesion,
    val pendientes: Long = 0,
    val pendientesDeOtros: Long = 0,
    val fotosPendientes: Long = 0,
    val porRevisar: Long = 0,
    val motor: EstadoMotor = EstadoMotor(),
    val entrando: Boolean = false,
    val errorEntrar: String? = null,
    val altaEnWeb: ResultadoSso.AltaEnWeb? = null,
    val pila: List<Pantalla> = listOf(Pantalla.Huertas),
    val confirmarCierre: CierreConPendientes? = null,
    val faltaLlave: Boolean = false,
) {
    // La pantalla visible es la cima de la pila.
    val pantalla: Pantalla get() = pila.last()
}
