package com.brivodex.acoply.campo.datos

/**
 * Resultado de leer un campo cifrado de la base: distingue el campo vacío del que tiene valor
 * pero no se puede descifrar.
 */
sealed interface LecturaCifrada {
    /** No hay valor. */
    data object Ausente : LecturaCifrada

    /** Hay, y se lee. */
    data class Valor(
        val texto: String,
    ) : LecturaCifrada

    /** Hay, y **no** se puede leer; `causa` guarda el error. */
    data class Ilegible(
        val causa: Throwable,
    ) : LecturaCifrada
}
