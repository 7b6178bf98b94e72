/*
 * Maps stored certainty keys to enum values with display labels; null or unknown keys fall back to
 * HIPOTESIS instead of failing.
 */
package com.brivodex.acoply.campo.dominio.visita

/** Nivel de certeza de un hallazgo. */
enum class Certeza(val clave: String, val etiqueta: String) {
    HIPOTESIS("hipotesis", "Hipótesis (sospecha del asesor)"),
    CONFIRMADO_LABORATORIO("confirmado_laboratorio", "Confirmado por laboratorio");

    companion object {
        fun de(clave: String?): Certeza = entries.firstOrNull { it.clave == clave } ?: HIPOTESIS
    }
}
