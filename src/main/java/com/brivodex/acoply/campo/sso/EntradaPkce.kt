package com.brivodex.acoply.campo.sso

/**
 * Un verificador PKCE de un login en vuelo, con su momento de creación (epoch ms).
 */
data class EntradaPkce(val verifier: String, val creadoMs: Long)
