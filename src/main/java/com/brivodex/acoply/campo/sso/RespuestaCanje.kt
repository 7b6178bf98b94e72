package com.brivodex.acoply.campo.sso

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta correcta del `sso-callback`: los tokens de la sesión, el usuario y sus organizaciones.
 */
@Serializable
data class RespuestaCanje(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long? = null,
    @SerialName("expires_at") val expiresAt: Long? = null,
    val user: UsuarioCanje? = null,
    @SerialName("active_org_id") val orgActivaId: String? = null,
    val organizations: List<OrganizacionCanje> = emptyList(),
)
