/*
 * Serializable user record: only id is required, and JSON full_name maps to nombre.
 */
package com.brivodex.acoply.campo.sso

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UsuarioCanje(
    val id: String,
    val email: String? = null,
    @SerialName("full_name") val nombre: String? = null,
)
