package com.brivodex.acoply.campo.sesion

/**
 * Vencida still carries the session, so usuarioId stays readable after expiry.
 */
sealed interface EstadoSesion {
    data object SinSesion : EstadoSesion
    data class Activa(val sesion: Sesion) : EstadoSesion
    data class Vencida(val sesion: Sesion) : EstadoSesion

    /** Usuario interno de la sesión en cualquier estado (`null` si no hay). */
    val usuarioId: String?
        get() = when (this) {
            SinSesion -> null
            is Activa -> sesion.usuarioId
            is Vencida -> sesion.usuarioId
        }
}
