package com.brivodex.acoply.campo.sesion

import android.content.Context

/**
 * Alias del llavero AndroidKeyStore, guardado en SharedPreferences. Sin alias guardado vale
 * [INICIAL].
 */
internal object AliasDelLlavero {

    /** El alias por defecto, cuando todavía no se estrenó ninguno. */
    const val INICIAL = "acoply_campo_v1"

    private const val PREFS = "campo_llavero"
    private const val CLAVE = "alias"

    /**
     * Until `estrenar` has stored an alias, this returns INICIAL.
     */
    fun actual(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CLAVE, null) ?: INICIAL

    /**
     * Estrena un alias NUEVO (`INICIAL.sello`) en SharedPreferences y DEVUELVE su nombre.
     * `commit`, no `apply`: el alias tiene que quedar escrito antes de seguir; si no se pudo
     * guardar, lanza `IllegalStateException`.
     */
    fun estrenar(context: Context, sello: String): String {
        // Example: with sello "x1" the stored alias becomes "acoply_campo_v1.x1". It replaces any
        // earlier one, so `actual` returns it from then on.
        val alias = "$INICIAL.$sello"
        val ok = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(CLAVE, alias)
            .commit()
        if (!ok) error("No se pudo guardar el alias nuevo del Keystore")
        return alias
    }
}
