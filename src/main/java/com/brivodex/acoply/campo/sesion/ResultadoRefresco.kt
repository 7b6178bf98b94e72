package com.brivodex.acoply.campo.sesion

/**
 * Refresh outcome: fresh tokens, or a dead session requiring re-login.
 */
sealed interface ResultadoRefresco {
    data class Nuevos(val tokens: TokensGoTrue) : ResultadoRefresco

    /** El refresh token ya no vale → re-login. */
    data class Terminada(val codigo: String?) : ResultadoRefresco
}
