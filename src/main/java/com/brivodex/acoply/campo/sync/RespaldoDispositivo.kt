package com.brivodex.acoply.campo.sync

/**
 * Un respaldo de la identidad de instalación fuera de la base local.
 */
interface RespaldoDispositivo {
    fun guardar(id: String)

    /**
     * Null means no backed-up installation id is available.
     */
    fun leer(): String?
}
