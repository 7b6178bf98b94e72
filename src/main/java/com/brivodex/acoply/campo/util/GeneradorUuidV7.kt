package com.brivodex.acoply.campo.util

/**
 * Generador de UUID v7 con monotonía: si se piden varios dentro del mismo
 * milisegundo, el contador de rand_a los hace ordenarse estrictamente en orden
 * de creación.
 *
 * El instante se inyecta para poder probarlo.
 */
class GeneradorUuidV7(
    private val milisAhora: () -> Long,
    // Inyectable como el instante.
    private val azar: (Int) -> ByteArray = ::bytesAleatorios,
) {
    private var ultimoMs: Long = Long.MIN_VALUE
    private var contador = 0
    private val candado = Candado()

    /**
     * Genera un UUID v7 nuevo, estrictamente posterior a todos los emitidos por
     * este generador. Si el reloj retrocede, se sigue desde el último instante
     * emitido.
     */
    fun nuevo(): String {
        val (ms, cont) = candado.conCandado {
            val ahoraMs = milisAhora()
            if (ahoraMs > ultimoMs) {
                ultimoMs = ahoraMs
                val aleatorio = azar(2)
                contador = ((aleatorio[0].toInt() and 0x07) shl 8) or
                    (aleatorio[1].toInt() and 0xFF)
            } else {
                contador++
                if (contador > 0x0FFF) {
                    ultimoMs += 1
                    contador = 0
                }
            }
            ultimoMs to contador
        }
        return formatear(ms, cont, azar(8))
    }

    companion object {
        /** Compone el UUID v7 a partir de sus campos (visible para pruebas). */
        internal fun formatear(
            unixMs: Long,
            contador12: Int,
            aleatorio8: ByteArray,
        ): String {
            require(aleatorio8.size >= 8)
            val b = ByteArray(16)
            for (i in 0 until 6) {
                b[i] = (unixMs ushr (8 * (5 - i))).toByte()
            }
            b[6] = (0x70 or ((contador12 ushr 8) and 0x0F)).toByte()
            b[7] = (contador12 and 0xFF).toByte()
            for (i in 0 until 8) {
                b[8 + i] = aleatorio8[i]
            }
            b[8] = ((b[8].toInt() and 0x3F) or 0x80).toByte()

            fun hex(lo: Int, hi: Int) = (lo until hi).joinToString("") {
                ((b[it].toInt() and 0xFF) + 0x100).toString(16).substring(1)
            }
            return hex(0, 4) + "-" + hex(4, 6) + "-" + hex(6, 8) + "-" +
                hex(8, 10) + "-" + hex(10, 16)
        }

        /** Los milisegundos Unix guardados en los primeros 48 bits del UUID. */
        fun milisDe(uuid: String): Long =
            uuid.replace("-", "").substring(0, 12).toLong(16)
    }
}
