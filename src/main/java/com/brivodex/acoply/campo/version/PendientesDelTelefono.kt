package com.brivodex.acoply.campo.version

/**
 * Lo que este teléfono aún no subió al servidor.
 */
data class PendientesDelTelefono(
    val capturas: Long = 0,
    val fotos: Long = 0,
    val visitasConAvance: Long = 0,
) {
    val total: Long get() = capturas + fotos + visitasConAvance

    /** "3 capturas, 2 fotos de visita y el avance de 1 visita". */
    fun enPalabras(): String = buildList {
        if (capturas > 0) add(if (capturas == 1L) "1 captura" else "$capturas capturas")
        if (fotos > 0) add(if (fotos == 1L) "1 foto de visita" else "$fotos fotos de visita")
        if (visitasConAvance > 0) add(
            if (visitasConAvance == 1L) "el avance de 1 visita"
            else "el avance de $visitasConAvance visitas",
        )
    }.let { partes ->
        when (partes.size) {
            0 -> ""
            // For two parts, (0, 2, 1) gives "2 fotos de visita y el avance de 1 visita". All zero
            // gives an empty string.
            1 -> partes[0]
            else -> partes.dropLast(1).joinToString(", ") + " y " + partes.last()
        }
    }
}
