package com.brivodex.acoply.campo.dominio.sonda

/** Resultado de registrar una lectura: encolada o sin lectura. */
public sealed interface ResultadoRegistro {
    /** Lectura encolada, identificada por [clientUuid]. */
    public data class Encolada(
        val clientUuid: String,
        val lectura: LecturaCanonica,
    ) : ResultadoRegistro

    /** No hubo lectura que encolar; [notas] explica el motivo. */
    public data class SinLectura(
        val notas: List<String>,
    ) : ResultadoRegistro
}
