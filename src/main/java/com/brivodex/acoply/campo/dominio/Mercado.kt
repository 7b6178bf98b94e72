package com.brivodex.acoply.campo.dominio

import kotlinx.serialization.json.JsonObject

/**
 * Un mercado con su código y su etiqueta; sin etiqueta se usa el código.
 */
data class Mercado(
    val id: String,
    val orgId: String?,
    val codigo: String,
    val etiqueta: String,
) {
    companion object {
        /**
         * Returns null without id or code. A missing or blank label falls back to code; the !!
         * relies on the earlier code check having returned.
         */
        fun desde(fila: JsonObject): Mercado? = Mercado(
            id = fila.texto("id") ?: return null,
            orgId = fila.texto("org_id"),
            codigo = fila.texto("code") ?: return null,
            etiqueta = fila.texto("label")?.takeIf { it.isNotBlank() } ?: fila.texto("code")!!,
        )
    }
}
