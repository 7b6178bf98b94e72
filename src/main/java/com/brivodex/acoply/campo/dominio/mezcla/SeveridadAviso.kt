/*
 * Defines a two-level severity scale with no fields or behavior.
 */
package com.brivodex.acoply.campo.dominio.mezcla

/**
 * Declaration order sets ordinals, so CRITICO compares greater than AVISO.
 */
enum class SeveridadAviso { AVISO, CRITICO }
