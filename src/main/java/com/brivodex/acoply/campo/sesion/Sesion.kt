package com.brivodex.acoply.campo.sesion

import kotlinx.serialization.Serializable

/**
 * Modelo de sesión.
 */
@Serializable
data class Sesion(
    val accessToken: String,
    val refreshToken: String,
    /** Epoch ms del vencimiento del access token. */
    val venceEnMs: Long,
    val usuarioId: String,
    val correo: String? = null,
    val nombre: String? = null,
    /** Organización **activa**. */
    val orgActivaId: String? = null,
    /** Membresías conocidas. */
    val organizaciones: List<Organizacion> = emptyList(),
    val vencida: Boolean = false,
)
