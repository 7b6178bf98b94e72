package com.brivodex.acoply.campo

// Configuración de runtime del canal de campo.
data class ConfigCampo(
    val supabaseUrl: String,
    val anonKey: String,
    val idpUrl: String,
    val clientId: String,
    val redirectUri: String,
    val versionApp: String,
    val plataforma: String = "android",
) {
    // `true` si la anon key no está en blanco.
    val tieneLlaveAnon: Boolean get() = anonKey.isNotBlank()

    /**
     * Strips every trailing slash, not just one: "a//" becomes "a", and "/" becomes empty.
     */
    internal val base: String get() = supabaseUrl.trimEnd('/')
}
