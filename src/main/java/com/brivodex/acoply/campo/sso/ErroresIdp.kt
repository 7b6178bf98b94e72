package com.brivodex.acoply.campo.sso

/**
 * Catálogo de los valores de `error` que puede traer la callback OAuth del proveedor de identidad.
 * Un código fuera del catálogo cae a un mensaje genérico (ver [mensaje]).
 */
internal object ErroresIdp {
    /** El usuario canceló el acceso en la consola de identidad. */
    private val CANCELADO = setOf("access_denied")

    /** El servidor de autorización no está disponible. */
    private val NO_DISPONIBLE = setOf("server_error", "temporarily_unavailable")

    /** El proveedor pide que el usuario vuelva a entrar. */
    private val OTRA_VEZ = setOf(
        "login_required",
        "interaction_required",
        "consent_required",
        "account_selection_required",
    )

    /** Solicitud rechazada por un problema de la app; el mensaje incluye el código y pide avisar a soporte. */
    private val DE_LA_APP = setOf(
        "invalid_request",
        "unauthorized_client",
        "unsupported_response_type",
        "invalid_scope",
    )

    /** El mismo código si está en el catálogo; `null` si es desconocido o falta. */
    fun conocido(error: String?): String? =
        error?.takeIf { it in CANCELADO || it in NO_DISPONIBLE || it in OTRA_VEZ || it in DE_LA_APP }

    /** Siempre devuelve texto: el mensaje del código conocido, o la explicación genérica. */
    fun mensaje(codigo: String?): String = when (codigo) {
        in CANCELADO ->
            "Se canceló el acceso en la consola de identidad. Toca «Entrar» cuando quieras volver a intentarlo."
        in NO_DISPONIBLE ->
            "La consola de identidad no está disponible en este momento. Intenta en unos minutos."
        in OTRA_VEZ ->
            "La consola de identidad pidió que vuelvas a entrar. Toca «Entrar» de nuevo."
        in DE_LA_APP ->
            "La consola de identidad no aceptó la solicitud de esta app ($codigo). Avisa a soporte."
        else -> "La consola de identidad no completó el acceso. Vuelve a tocar «Entrar»."
    }
}
