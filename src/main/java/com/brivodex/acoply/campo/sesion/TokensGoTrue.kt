package com.brivodex.acoply.campo.sesion

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tokens de sesión que devuelve GoTrue, con los nombres de campo del cable.
 */
@Serializable
data class TokensGoTrue(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long? = null,
    @SerialName("expires_at") val expiresAt: Long? = null,
)
