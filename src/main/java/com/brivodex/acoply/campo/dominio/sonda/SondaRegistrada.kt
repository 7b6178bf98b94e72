package com.brivodex.acoply.campo.dominio.sonda

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Sonda registrada, leída de una fila JSON. [id] y [serie] son obligatorios; el resto de campos
 * puede faltar.
 */
public data class SondaRegistrada(
    val id: String,
    val orgId: String?,
    /** Serie de la sonda (`serial`). */
    val serie: String,
    val etiqueta: String?,
    /** Modelo de la sonda (`model`). */
    val modelo: String?,
    /** Transporte de la sonda (`transport`). */
    val transporte: String?,
    /** Falsa solo si `active` vale exactamente `"false"`. */
    val activa: Boolean,
) {
    public companion object {
        /**
         * Construye una [SondaRegistrada] desde una fila JSON; null si le falta `id` o `serial`.
         */
        public fun desde(f: JsonObject): SondaRegistrada? {
            // Null for an absent key, JSON null or object/array; numbers and booleans come back as
            // their text.
            fun txt(c: String): String? = (f[c] as? JsonPrimitive)?.contentOrNull
            // An absent, null or boolean-true `active` counts as active; `"FALSE"` also stays
            // active.
            return SondaRegistrada(
                id = txt("id") ?: return null,
                orgId = txt("org_id"),
                serie = txt("serial") ?: return null,
                etiqueta = txt("label"),
                modelo = txt("model"),
                transporte = txt("transport"),
                activa = txt("active") != "false",
            )
        }
    }
}
