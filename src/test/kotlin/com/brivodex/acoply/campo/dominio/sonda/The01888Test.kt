/*
 * Checks the The01888 frame codec: the CRC-16/MODBUS routine, the fixed-size read command, and
 * decoding of a real-time response into scaled values per variable.
 */
package com.brivodex.acoply.campo.dominio.sonda

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class The01888Test {

    @Test
    fun crcModbusYTramaDeComando() {
        // Vector de referencia de CRC-16/MODBUS.
        assertEquals(0x4B37, The01888.crc16("123456789".encodeToByteArray()))
        val cmd = The01888.tramaLectura()
        // The command has a fixed length of 64 bytes and passes its own CRC check.
        assertEquals(64, cmd.size)
        assertEquals(0x55, cmd[0].toInt() and 0xFF)
        assertEquals(0x22, cmd[2].toInt() and 0xFF)
        assertTrue(The01888.crcValido(cmd))
        // Writing 1 into byte 10 makes the CRC check fail, so that byte is covered by the CRC.
        cmd[10] = 1
        assertFalse(The01888.crcValido(cmd))
    }

    @Test
    fun respuestaEnTiempoRealEscaladaPorVariable() {
        val resp = ByteArray(64)
        resp[0] = 0xAA.toByte()
        resp[2] = 0x22
        resp[5] = 4
        val entradas = listOf(
            // id 0 (temperatura), u16 00 FD = 253 → 25.3
            listOf(0, 0, 4, 0, 3, 0x00, 0xFD),
            // id 3 (pH), i16 FF 9C = -100 → -10.0
            listOf(0, 3, 4, 0, 2, 0xFF, 0x9C),
            // id 2 (conductividad), tipo desconocido 0x0099: se salta
            listOf(0, 2, 4, 0, 0x99, 0x01, 0x02),
            // id 4 (nitrógeno), u8 = 37
            listOf(0, 4, 3, 0, 1, 37),
        ).flatten()
        // Entries are written from offset 6 onward, and the rest of the 64-byte buffer stays zero.
        entradas.forEachIndexed { k, b -> resp[6 + k] = b.toByte() }
        // The entry with an unknown type is skipped without stopping the parse: the nitrogen entry
        // after it is still decoded, and conductivity is absent from the map.
        val valores = The01888.aValores(resp)
        assertEquals(
            mapOf(VariableSonda.TEMPERATURA to 25.3, VariableSonda.PH to -10.0, VariableSonda.NITROGENO to 37.0),
            valores,
        )

        // A response whose first byte is the command's leading byte instead is rejected with
        // ErrorProtocolo.
        resp[0] = 0x55
        assertThrows(ErrorProtocolo::class.java) { The01888.aValores(resp) }
        // A 63-byte buffer is also rejected with ErrorProtocolo, one byte short of the 64-byte
        // frames used throughout.
        assertThrows(ErrorProtocolo::class.java) { The01888.aValores(ByteArray(63)) }
    }
}
