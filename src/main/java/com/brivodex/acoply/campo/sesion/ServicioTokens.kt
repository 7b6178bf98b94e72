package com.brivodex.acoply.campo.sesion

import com.brivodex.acoply.campo.ErrorDelServidor
import com.brivodex.acoply.campo.ErrorTransitorio

/**
 * Servicio de tokens GoTrue: canjea el refresh token y revoca en logout.
 */
interface ServicioTokens {
    /**
     * Server and transient failures are thrown; a rejected refresh token returns Terminada
     * instead.
     */
    @Throws(ErrorDelServidor::class, ErrorTransitorio::class)
    suspend fun refrescar(refreshToken: String): ResultadoRefresco

    suspend fun cerrar(accessToken: String)
}
