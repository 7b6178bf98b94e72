package com.brivodex.acoply.campo.dominio.mezcla

/**
 * Un paso de la secuencia de carga.
 */
data class PasoDeCarga(
    val paso: Int,
    val texto: String,
    /** El producto de este paso, o `null` cuando no hay producto. */
    val producto: ProductoEnMezcla?,
    val nota: String?,
)
