/*
 * Resolved minimum and maximum for a variable, tagged with its OrigenUmbral.
 */
package com.brivodex.acoply.campo.dominio.sonda

data class UmbralEfectivo(
    val min: Double,
    val max: Double,
    val origen: OrigenUmbral
)
