package com.brivodex.acoply.campo.sync

import kotlinx.serialization.json.JsonElement

/**
 * El transporte de la sincronización: dos llamadas, y nada más. Ninguna sabe de palcos,
 * borradores ni conflictos —la red entrega sobres y se lleva sobres—.
 */
interface ServidorSync {
    /** Sube las salidas propias. */
    suspend fun push(token: String, dispositivo: Dispositivo, comandos: List<Comando>): RespuestaPush

    /** Descarga lo posterior a [cursor], hasta [limite] filas. */
    suspend fun pull(token: String, cursor: JsonElement, limite: Int): RespuestaPull
}
