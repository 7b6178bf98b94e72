package com.brivodex.acoply.campo.avisos

/** Implementación que no hace nada: ni registra token ni reacciona a avisos. */
object SinAvisosPush : AvisosPush {
    /**
     * Both members return at once: no token stored, no reaction.
     */
    override suspend fun registrarToken(token: String) = Unit
    override fun alRecibir(aviso: AvisoPush) = Unit
}
