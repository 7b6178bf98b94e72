package com.brivodex.acoply.campo.avisos

/**
 * Recepción de avisos push y registro del token del dispositivo.
 */
interface AvisosPush {
    /** Mantiene al día el token frente al servidor. */
    suspend fun registrarToken(token: String)

    /** Se llama al recibir un aviso. */
    fun alRecibir(aviso: AvisoPush)
}
