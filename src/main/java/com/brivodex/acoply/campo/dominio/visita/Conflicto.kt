/*
 * Holds one field whose web and phone values differed, with a time, and turns it into JSON with
 * snake_case keys and back.
 */
package com.brivodex.acoply.campo.dominio.visita

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Un campo en el que la web y el teléfono tenían valores distintos.
 */
data class Conflicto(
    val campo: String,
    val valorWeb: String,
    val valorTelefono: String,
    val en: String,
) {
    /**
     * The keys written here are the ones `desde` reads, so renaming one side breaks the round
     * trip.
     */
    internal fun json(): JsonObject = buildJsonObject {
        put("campo", campo)
        put("valor_web", valorWeb)
        put("valor_telefono", valorTelefono)
        put("en", en)
    }

    companion object {
        /**
         * Yields null when `textoONulo` finds no "campo", so a conflict without a field name is
         * dropped.
         */
        internal fun desde(o: JsonObject) = o.textoONulo("campo")?.let { campo ->
            Conflicto(
                campo = campo,
                valorWeb = o.texto("valor_web"),
                valorTelefono = o.texto("valor_telefono"),
                en = o.texto("en"),
            )
        }
    }
}
