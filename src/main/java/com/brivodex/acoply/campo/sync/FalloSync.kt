package com.brivodex.acoply.campo.sync

/**
 * Los modos en que puede fallar una sincronización.
 */
sealed interface FalloSync {

    /** Si el fallo se reintenta solo: sin red, respuesta ajena o subida incompleta. */
    val reintentable: Boolean
        get() = this is SinRed || this is RespuestaAjena || this is SubidaIncompleta

    /** La forma para el registro: sin mensajes ni ids de usuario. */
    fun paraRegistro(): String = when (this) {
        // The when has no else branch, so a new FalloSync subtype will not compile until it is
        // mapped here. Only the type name plus the HTTP status or batch count is logged; mensaje
        // and usuarioId are left out.
        SinSesion -> "SinSesion"
        is SesionVencida -> "SesionVencida"
        CambioDeCuenta -> "CambioDeCuenta"
        is SinRed -> "SinRed"
        is Servidor -> "Servidor(HTTP $estado)"
        is RespuestaAjena -> "RespuestaAjena(HTTP $estado)"
        is SubidaIncompleta -> "SubidaIncompleta($lotes)"
    }

    /** No hay sesión activa. */
    data object SinSesion : FalloSync

    /** La cuenta activa cambió. */
    data object CambioDeCuenta : FalloSync

    /** La sesión de [usuarioId] venció. */
    data class SesionVencida(val usuarioId: String) : FalloSync

    /** Sin red, o el servidor no contestó. */
    data class SinRed(val mensaje: String) : FalloSync

    /** El servidor respondió con el error [estado] y un [mensaje]. */
    data class Servidor(val estado: Int, val mensaje: String) : FalloSync

    /** El servidor respondió algo que la app no entiende, con estado HTTP [estado]. */
    data class RespuestaAjena(val estado: Int) : FalloSync

    /** La subida quedó incompleta en [lotes] lotes. */
    data class SubidaIncompleta(val lotes: Int) : FalloSync
}
