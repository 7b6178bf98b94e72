/*
 * Builds outgoing 64-byte command frames for the THE01888 probe and turns its real-time reply
 * frames into scaled readings per variable. construirTrama fills in the header, the payload and a
 * CRC16/Modbus checksum stored low byte first in bytes 62–63, and tramaLectura is the ready-made
 * read request. A reply goes through parsearRespuestaTiempoReal, which walks id/size/value records
 * and decodes each one by its type code in leerValor. aValores then maps ids 0–6 through
 * PARAMETROS to variables and scale factors. crcValido is a separate check, and aHex/desdeHex
 * convert frames to and from spaced hex text.
 */
package com.brivodex.acoply.campo.dominio.sonda

import com.brivodex.acoply.campo.util.redondearJs

/**
 * Protocolo de la sonda THE01888: identificación USB, trama de 64 bytes,
 * CRC16/Modbus, comando 0x22 (tiempo real) y decodificación por tipos de dato.
 *
 * No depende de Android, lo que permite probar la decodificación con vectores
 * conocidos y sin hardware conectado.
 */
object The01888 {
    const val VID = 1159        // 0x0487
    const val PID = 0x0007
    const val MODELO = "THE01888"

    const val TAMANO_TRAMA = 64
    const val MAGIC_COMANDO = 0x55
    const val MAGIC_RESPUESTA = 0xAA
    const val CMD_INFO_DISPOSITIVO = 0x00
    const val CMD_DATOS_TIEMPO_REAL = 0x22
    private const val OFFSET_CRC = 62

    private val PARAMETROS = listOf(
        Triple(0, VariableSonda.TEMPERATURA, 0.1),
        Triple(1, VariableSonda.HUMEDAD, 0.1),
        Triple(2, VariableSonda.CONDUCTIVIDAD, 1.0),
        Triple(3, VariableSonda.PH, 0.1),
        Triple(4, VariableSonda.NITROGENO, 1.0),
        Triple(5, VariableSonda.FOSFORO, 1.0),
        Triple(6, VariableSonda.POTASIO, 1.0)
    )

    /**
     * Reflected CRC16 that starts at 0xFFFF and shifts out the low bit first with polynomial
     * 0xA001, over bytes 0 until hasta only, so frames exclude their own checksum bytes.
     */
    fun crc16(datos: ByteArray, hasta: Int = datos.size): Int {
        var crc = 0xFFFF
        for (i in 0 until hasta) {
            crc = crc xor (datos[i].toInt() and 0xFF)
            repeat(8) {
                val bit = crc and 1
                crc = crc ushr 1
                if (bit != 0) crc = crc xor 0xA001
            }
        }
        return crc
    }

    fun crcValido(trama: ByteArray): Boolean {
        if (trama.size != TAMANO_TRAMA) return false
        val calculado = crc16(trama, OFFSET_CRC)
        // The checksum is read little-endian: bytes 0x34 then 0x12 give 0x1234.
        val recibido = (trama[OFFSET_CRC].u()) or ((trama[OFFSET_CRC + 1].u()) shl 8)
        return calculado == recibido
    }

    fun construirTrama(cmd: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val trama = ByteArray(TAMANO_TRAMA)
        trama[0] = MAGIC_COMANDO.toByte()
        // The payload length is stored in one byte. The payload is copied from byte 3, so one
        // longer than 61 bytes makes copyInto throw, and anything landing in bytes 62–63 is
        // overwritten by the CRC.
        trama[1] = payload.size.toByte()
        trama[2] = cmd.toByte()
        payload.copyInto(trama, 3)
        // The CRC is computed only after the payload is in place, covering bytes 0–61 including
        // the zero padding.
        val crc = crc16(trama, OFFSET_CRC)
        trama[OFFSET_CRC] = (crc and 0xFF).toByte()
        trama[OFFSET_CRC + 1] = ((crc ushr 8) and 0xFF).toByte()
        return trama
    }

    fun tramaLectura(): ByteArray = construirTrama(CMD_DATOS_TIEMPO_REAL)

    /** Trama de respuesta (64 bytes) → valores por identificador de parámetro. Lanza [ErrorProtocolo] si no es válida. */
    @Throws(ErrorProtocolo::class)
    fun parsearRespuestaTiempoReal(resp: ByteArray): Map<Int, Double> {
        if (resp.size != TAMANO_TRAMA) {
            throw ErrorProtocolo("Trama de ${resp.size} bytes; se esperaban $TAMANO_TRAMA.")
        }
        // Byte 0 must be the reply magic and byte 2 must echo command 0x22. The error text shows
        // the first 8 bytes as two-digit hex.
        if (resp[0].u() != MAGIC_RESPUESTA || resp[2].u() != CMD_DATOS_TIEMPO_REAL) {
            throw ErrorProtocolo(
                "Respuesta inesperada del sensor (cabecera: " +
                    (0 until 8).joinToString(" ") { resp[it].u().toString(16).padStart(2, '0') } + ")."
            )
        }
        // Byte 5 gives the record count. Records start at byte 6 as a big-endian 2-byte id, a
        // 1-byte size and then size value bytes.
        val total = resp[5].u()
        val out = mutableMapOf<Int, Double>()
        var i = 6
        repeat(total) {
            // A truncated record ends parsing, and the values gathered so far are returned instead
            // of an error.
            if (i + 3 > TAMANO_TRAMA) return out
            val idValor = readU16(resp, i)
            val tamValor = resp[i + 2].u()
            val valDesde = i + 3
            val valHasta = valDesde + tamValor
            if (valHasta > TAMANO_TRAMA) return out
            // Example: bytes 00 00 04 00 03 01 2C at offset 6 give id 0, size 4, type 3, value
            // 0x012C = 300. Parsing then moves to offset 13, and a repeated id overwrites the
            // earlier value.
            if (tamValor >= 2) {
                // Los dos primeros bytes del valor indican su tipo de dato
                val tipoDato = readU16(resp, valDesde)
                leerValor(tipoDato, resp, valDesde + 2)?.let { v -> out[idValor] = v }
            }
            i = valHasta
        }
        return out
    }

    /** Trama → valores por variable, escalados y redondeados a dos decimales. */
    @Throws(ErrorProtocolo::class)
    fun aValores(resp: ByteArray): Map<VariableSonda, Double> {
        val parsed = parsearRespuestaTiempoReal(resp)
        val out = mutableMapOf<VariableSonda, Double>()
        PARAMETROS.forEach { (idx, sonda, factor) ->
            parsed[idx]?.let { out[sonda] = redondearJs(it * factor * 100.0) / 100.0 }
        }
        return out
    }

    /**
     * Adding 0x100 and dropping the first character forces two digits: 0x0A becomes "10a", then
     * "0a".
     */
    fun aHex(trama: ByteArray): String =
        trama.joinToString(" ") { ((it.u() + 0x100).toString(16)).substring(1) }

    /**
     * A non-hex token makes toInt throw, and values above 0xFF keep only their low byte.
     */
    fun desdeHex(hex: String): ByteArray =
        hex.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray()

    /** Decodifica un valor según su tipo de dato; null si el tipo no se conoce o no cabe. */
    private fun leerValor(tipo: Int, b: ByteArray, off: Int): Double? = when (tipo) {
        0x0000 -> if (cabe(off, b, 1)) b[off].toDouble() else null
        0x0001, 0x0008 -> if (cabe(off, b, 1)) b[off].u().toDouble() else null
        // toShort restores the sign, so 0xFFFF becomes −1.
        0x0002 -> if (cabe(off, b, 2)) readU16(b, off).toShort().toDouble() else null
        0x0003 -> if (cabe(off, b, 2)) readU16(b, off).toDouble() else null
        0x0004 -> if (cabe(off, b, 4)) readI32(b, off).toDouble() else null
        // The mask keeps 0xFFFFFFFF as 4294967295 instead of −1.
        0x0005 -> if (cabe(off, b, 4)) (readI32(b, off).toLong() and 0xFFFFFFFFL).toDouble() else null
        0x0006 -> if (cabe(off, b, 4)) Float.fromBits(readI32(b, off)).toDouble() else null
        0x0007 -> if (cabe(off, b, 8)) {
            val bits = (readI32(b, off).toLong() shl 32) or (readI32(b, off + 4).toLong() and 0xFFFFFFFFL)
            Double.fromBits(bits)
        } else null
        else -> null
    }

    private fun cabe(off: Int, b: ByteArray, n: Int) = off + n <= b.size
    private fun Byte.u() = toInt() and 0xFF
    private fun readU16(b: ByteArray, i: Int) = (b[i].u() shl 8) or b[i + 1].u()
    private fun readI32(b: ByteArray, i: Int) =
        (b[i].u() shl 24) or (b[i + 1].u() shl 16) or (b[i + 2].u() shl 8) or b[i + 3].u()
}
