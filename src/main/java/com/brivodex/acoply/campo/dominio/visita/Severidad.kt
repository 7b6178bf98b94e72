/*
 * Maps each finding severity to a key and a display label, with a lookup back from the key.
 */
package com.brivodex.acoply.campo.dominio.visita

/** Severidad de un hallazgo. */
enum class Severidad(val clave: String, val etiqueta: String) {
    BAJA("baja", "Baja"),
    MEDIA("media", "Media"),
    ALTA("alta", "Alta"),
    CRITICA("critica", "Crítica");

    companion object {
        /**
         * The key must match exactly, case included, and a null or unknown key returns null.
         */
        fun de(clave: String?): Severidad? = entries.firstOrNull { it.clave == clave }
    }
}
