package com.brivodex.acoply.campo.dominio.visita

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Etapa fenológica de un cultivo del catálogo.
 *
 * Se lee de una fila con los campos crop + stage_code + stage_label +
 * sequence_order:int + notes.
 */
data class EtapaFenologica(
    val id: String,
    val cultivo: String,
    val codigo: String,
    val etiqueta: String,
    val orden: Int,
    val notas: String?,
) {
    companion object {
        /** Construye una etapa desde una fila; null si los campos mínimos faltan. */
        fun desde(f: JsonObject): EtapaFenologica? {
            val id = f.textoONulo("id") ?: return null
            val cultivo = f.textoONulo("crop") ?: return null
            // Blank codes and labels are rejected because siguiente and etiquetaDe look stages up
            // by code and show the label.
            val codigo = f.textoONulo("stage_code")?.takeIf { it.isNotBlank() } ?: return null
            val etiqueta = f.textoONulo("stage_label")?.takeIf { it.isNotBlank() } ?: return null
            // A missing or non-integer sequence_order becomes Int.MAX_VALUE, so such stages sort
            // after every numbered one in delCultivo, and among themselves by code.
            val orden = (f["sequence_order"] as? JsonPrimitive)?.intOrNull ?: Int.MAX_VALUE
            return EtapaFenologica(id, cultivo, codigo, etiqueta, orden, f.textoONulo("notes"))
        }

        /** Etapas de un cultivo ordenadas por `sequence_order` y luego por código. */
        fun delCultivo(todas: List<EtapaFenologica>, cultivo: String): List<EtapaFenologica> =
            todas.filter { it.cultivo == cultivo }.sortedWith(compareBy({ it.orden }, { it.codigo }))

        /**
         * Etapa siguiente a [codigo] dentro de [etapas] ya ordenadas. null si [codigo] es
         * la última, si [codigo] no figura en la lista, o si [codigo] es nulo o vacío.
         */
        fun siguiente(etapas: List<EtapaFenologica>, codigo: String?): EtapaFenologica? {
            if (codigo.isNullOrEmpty()) return null
            // With duplicate codes the first match wins, and the next stage is taken after that
            // one.
            val i = etapas.indexOfFirst { it.codigo == codigo }
            if (i == -1) return null
            return etapas.getOrNull(i + 1)
        }

        /** Etiqueta a mostrar para un código de etapa, o el código crudo si no hay etiqueta. */
        fun etiquetaDe(etapas: List<EtapaFenologica>, codigo: String?): String? {
            if (codigo.isNullOrEmpty()) return null
            // An unknown code falls back to itself, so something is still shown.
            return etapas.firstOrNull { it.codigo == codigo }?.etiqueta ?: codigo
        }
    }
}
