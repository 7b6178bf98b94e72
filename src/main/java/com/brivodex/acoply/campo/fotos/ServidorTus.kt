package com.brivodex.acoply.campo.fotos

/** La conversación con el servidor TUS. */
interface ServidorTus {
    /** Crea la subida y devuelve su URL. */
    suspend fun crear(token: String, objeto: ObjetoTus): String

    public suspend fun desplazamiento(token: String, url: String): Long?

    public suspend fun enviar(token: String, url: String, desde: Long, bytes: ByteArray): Long

    /** `null` es que ese objeto no está en Storage. */
    public suspend fun enStorage(token: String, bucket: String, nombre: String): ObjetoEnStorage?
}
