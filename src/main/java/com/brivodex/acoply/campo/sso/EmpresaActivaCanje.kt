package com.brivodex.acoply.campo.sso

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Metadatos de empresa que el `sso-callback` devuelve junto a los tokens.
 *
 *  - [flujo] es el tipo de flujo que indica el servidor; puede faltar.
 *  - [nombre] es la etiqueta legible de la empresa (`company_name`); puede faltar.
 */
@Serializable
internal data class EmpresaActivaCanje(
    val flujo: String? = null,
    @SerialName("company_name") val nombre: String? = null,
)
