/*
 * Models the outcome of handling the identity provider's return: a ready session, a failure, a
 * signup left on the web, or a return ignored without a message. A failure carries a reason plus
 * optional raw code and detail. Its mensaje turns these into the Spanish text for the user, while
 * paraRegistro builds a short log line. Provider rejections take their text from
 * ErroresIdp.mensaje, and exchange failures pick theirs here from the raw code.
 */
package com.brivodex.acoply.campo.sso

import com.brivodex.acoply.campo.sesion.Sesion

/**
 * Resultado de consumir el retorno del IdP.
 */
sealed interface ResultadoSso {

    /**
     * Sesión lista.
     */
    data class Listo(val sesion: Sesion) : ResultadoSso

    /**
     * Both raw fields default to null, so a failure can carry only its reason.
     */
    data class Fallo(
        val motivo: MotivoSso,
        /** Código crudo: error del IdP o del canje. */
        val codigo: String? = null,
        /** Detalle crudo del error. */
        val detalle: String? = null,
    ) : ResultadoSso {

        /**
         * The log line joins the reason name and whatever codigoParaRegistro returns for the code,
         * with a space between them; detalle is left out.
         */
        fun paraRegistro(): String = "$motivo ${codigoParaRegistro(codigo)}"

        /**
         * Recomputed on each read. The when over motivo has no else branch, so adding a MotivoSso
         * value needs a new branch here.
         */
        val mensaje: String
            get() = when (motivo) {
                MotivoSso.ENLACE_INCOMPLETO -> "El enlace de regreso llegó incompleto. Vuelve a tocar «Entrar»."
                MotivoSso.ENLACE_AJENO -> "Ese enlace no es el regreso del inicio de sesión."
                MotivoSso.VIAJE_DESCONOCIDO ->
                    "Esta app no inició ese inicio de sesión (¿se reinstaló a la mitad?). Vuelve a tocar «Entrar»."
                MotivoSso.VIAJE_VENCIDO -> "El inicio de sesión tardó más de 10 minutos. Vuelve a tocar «Entrar»."
                MotivoSso.SIN_RED -> "Sin conexión para terminar el inicio de sesión. Intenta cuando haya señal."
                MotivoSso.RESPUESTA_INVALIDA -> "El servidor respondió algo que la app no entiende. Avisa a soporte."
                MotivoSso.IDP_RECHAZO -> ErroresIdp.mensaje(codigo)
                // The code chooses the text. For "sso_exchange_failed", only detalle
                // "invalid_client" blames server setup, and any other detail, null included, reads
                // as an expired code. Unlisted codes fall to else, which prints the code in
                // parentheses, so a null code shows as "null".
                MotivoSso.CANJE -> when (codigo) {
                    "sso_exchange_failed" ->
                        if (detalle == "invalid_client") "El servidor de Acoply no está autorizado ante la consola. Avisa a soporte."
                        else "El código de acceso ya no sirve (dura 60 segundos). Vuelve a tocar «Entrar»."
                    "sso_identity_missing_email" -> "Tu cuenta no tiene un correo confirmado. Confírmalo en id.cuentas.example."
                    "sso_missing_company" -> "Elige una empresa en id.cuentas.example y vuelve a entrar."
                    "sso_company_list_failed" -> "La consola no respondió. Intenta en unos minutos."
                    "sso_company_not_member" -> "No perteneces a esa organización de Acoply. Pide una invitación."
                    "sso_company_not_materialized", "tenant_not_sealed", "identity_conflict" ->
                        "Tu cuenta necesita una revisión de soporte ($codigo)."
                    "sso_company_not_entitled" -> "Tu empresa activa no tiene Acoply. Pide acceso o cambia de empresa en la consola."
                    "invalid_device_id", "native_redirect_uri_mismatch", "invalid_code_verifier", "invalid_request" ->
                        "La app armó mal el inicio de sesión ($codigo). Avisa a soporte."
                    else -> "No se pudo abrir la sesión ($codigo). Vuelve a intentarlo; si sigue, avisa a soporte."
                }
            }
    }

    /**
     * El alta quedó en la web; no es un error. Trae el flujo y la empresa.
     */
    data class AltaEnWeb(val flujo: String?, val empresa: String?) : ResultadoSso

    /** Retorno que se ignora sin mensaje. */
    data object Ignorado : ResultadoSso
}
