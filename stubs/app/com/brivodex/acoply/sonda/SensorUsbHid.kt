// Sustituto de SensorUsbHid, el acceso USB HID a la sonda THE01888: la sonda la simula un archivo.
package com.brivodex.acoply.sonda

import android.content.Context
import com.brivodex.acoply.campo.dominio.sonda.The01888
import java.io.File

/**
 * Sonda simulada por el archivo [ARCHIVO] de `filesDir`: sin él no hay sonda conectada. Cada
 * línea es `clave=valor`: `serie=<número de serie>` y, por parámetro de la THE01888, su
 * identificador y el valor crudo entero que manda la sonda (`0=253` es 25.3 °C). El archivo se
 * relee en cada trama, así que una corrida puede cambiar los valores mientras lee.
 */
class SensorUsbHid(private val context: Context) {

    data class Info(val serie: String)

    sealed interface Resultado {
        class Ok(val trama: ByteArray) : Resultado
        data class Error(val motivo: String) : Resultado
    }

    sealed interface ResultadoSerie {
        data class Ok(val serie: String) : ResultadoSerie
        data class Error(val motivo: String) : ResultadoSerie
    }

    fun listar(): List<Info> = leer()?.let { listOf(Info(it["serie"].orEmpty())) } ?: emptyList()

    /** Responde la trama de 64 bytes [cmd] como la sonda: cabecera 0xAA, entradas y CRC. */
    fun leerTrama(cmd: ByteArray, cb: (Resultado) -> Unit) {
        val campos = leer() ?: return cb(Resultado.Error("No hay sonda conectada."))
        if (cmd[0].toInt() and 0xFF != The01888.MAGIC_COMANDO || !The01888.crcValido(cmd)) {
            return cb(Resultado.Error("La sonda no reconoce la trama."))
        }
        if (cmd[2].toInt() and 0xFF != The01888.CMD_DATOS_TIEMPO_REAL) {
            return cb(Resultado.Error("Comando no admitido por la sonda simulada."))
        }
        val resp = ByteArray(The01888.TAMANO_TRAMA)
        resp[0] = The01888.MAGIC_RESPUESTA.toByte()
        resp[2] = cmd[2]
        // Cada entrada: id (2 bytes), largo 4, tipo (2 bytes: 0x0002 con signo, 0x0003 sin signo), valor (2 bytes).
        var i = 6
        var total = 0
        for ((clave, texto) in campos) {
            val id = clave.toIntOrNull() ?: continue
            val valor = texto.toIntOrNull() ?: continue
            if (i + 7 > 62) break
            val tipo = if (valor < 0) 0x0002 else 0x0003
            for ((k, b) in listOf(id shr 8, id, 4, tipo shr 8, tipo, valor shr 8, valor).withIndex()) {
                resp[i + k] = b.toByte()
            }
            i += 7
            total++
        }
        resp[1] = (i - 3).toByte()
        resp[5] = total.toByte()
        val crc = The01888.crc16(resp, 62)
        resp[62] = (crc and 0xFF).toByte()
        resp[63] = ((crc ushr 8) and 0xFF).toByte()
        cb(Resultado.Ok(resp))
    }

    fun serie(cb: (ResultadoSerie) -> Unit) {
        val serie = leer()?.get("serie")
        cb(if (serie.isNullOrBlank()) ResultadoSerie.Error("La sonda no dio su número de serie.") else ResultadoSerie.Ok(serie))
    }

    private fun leer(): Map<String, String>? {
        val archivo = File(context.filesDir, ARCHIVO)
        if (!archivo.exists()) return null
        return archivo.readLines().mapNotNull { linea ->
            val partes = linea.split('=', limit = 2)
            if (partes.size == 2) partes[0].trim() to partes[1].trim() else null
        }.toMap()
    }

    companion object {
        const val ARCHIVO = "sonda-simulada.txt"
    }
}
