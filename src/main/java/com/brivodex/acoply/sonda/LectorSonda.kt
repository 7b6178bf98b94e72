package com.brivodex.acoply.sonda

/**
 * Acceso a la sonda: buscar la conectada, leer su número de serie e
 * intercambiar tramas de 64 bytes.
 */
interface LectorSonda {
    /** Las sondas ya conectadas. */
    fun conectadas(): List<SensorUsbHid.Info>

    /** Manda una trama y devuelve la respuesta. */
    suspend fun intercambiar(comando: ByteArray): ByteArray

    /** El número de serie de la sonda. */
    suspend fun serie(): String
}
