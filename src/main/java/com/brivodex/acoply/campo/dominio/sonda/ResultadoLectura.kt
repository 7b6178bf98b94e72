package com.brivodex.acoply.campo.dominio.sonda

/** Resultado de decodificar una lectura de sonda. */
public data class ResultadoLectura(
    /** Lectura canónica de la sonda, si se pudo obtener. */
    val lectura: LecturaCanonica?,
    /** Notas de decodificación. */
    val alertas: List<String>,
    /** `true` cuando solo se dispone de los datos crudos. */
    val hayError: Boolean,
)
