package com.brivodex.acoply

/** Orígenes exactos y cerrados de la app */
object Origenes {
    const val HOST_APP = "app.cosecha.example"
    const val HOST_IDENTIDAD = "id.cosecha.example"
    const val HOST_CORE_SUPABASE = "core-supabase.cosecha.example"
    const val HOST_MICROSOFT = "login.microsoftonline.com"
    const val HOST_MICROSOFT_PERSONAL = "login.live.com"
    const val HOST_CUENTA_MICROSOFT = "account.live.com"

    /**
     * Hosts are compared whole, so subdomains of these hosts are not navigable.
     */
    private val NAVEGABLES = setOf(
        HOST_APP, HOST_IDENTIDAD, HOST_CORE_SUPABASE,
        HOST_MICROSOFT, HOST_MICROSOFT_PERSONAL, HOST_CUENTA_MICROSOFT
    )

    /**
     * Exact match on scheme and host: http, a null host or a subdomain of HOST_APP all give false.
     */
    fun esDeAcoply(esquema: String?, host: String?): Boolean =
        esquema == "https" && host == HOST_APP

    /** Hosts a los que se puede navegar por https: los propios y los de
     *  inicio de sesión y cuenta de Microsoft. */
    fun puedeNavegar(esquema: String?, host: String?): Boolean =
        esquema == "https" && host != null && host in NAVEGABLES
}
