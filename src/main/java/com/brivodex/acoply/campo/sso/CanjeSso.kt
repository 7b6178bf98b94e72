package com.brivodex.acoply.campo.sso

/**
 * Puerto del canje SSO: cambia el código por una sesión vía la Edge Function `sso-callback`.
 */
interface CanjeSso {
    /**
     * Suspending: call it from a coroutine or another suspend function.
     */
    suspend fun canjear(code: String, verifier: String, redirectUri: String, deviceId: String): RespuestaCanje
}
