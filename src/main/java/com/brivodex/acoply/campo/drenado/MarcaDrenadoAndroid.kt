/*
 * Persists the drain mark in a private SharedPreferences file, where a stored completion time
 * alone decides whether draining is done. The count and the web-cleanup flag sit in the same file.
 */
package com.brivodex.acoply.campo.drenado

import android.content.Context
import androidx.core.content.edit

/**
 * Motor real sobre SharedPreferences.
 */
class MarcaDrenadoAndroid(contexto: Context) : MarcaDrenado {

    private val prefs =
        contexto.applicationContext.getSharedPreferences("drenado_pwa", Context.MODE_PRIVATE)

    override fun hecho(): Boolean = prefs.getString(HECHO, null) != null

    override fun marcarHecho(cuando: String, porque: String) {
        prefs.edit {
            putString(HECHO, cuando)
            putString(PORQUE, porque)
            // Resets the count, so ultimoConteo returns 0 once draining is marked done.
            putInt(CONTEO, 0)
        }
    }

    /**
     * -1 encodes "no count": anotarConteo(null) stores -1, which reads back as null, while any
     * value from 0 upward returns unchanged.
     */
    override fun ultimoConteo(): Int? =
        prefs.getInt(CONTEO, -1).takeIf { it >= 0 }

    override fun anotarConteo(total: Int?) {
        prefs.edit { putInt(CONTEO, total ?: -1) }
    }

    override fun limpiezaPendiente(): Boolean = prefs.getBoolean(LIMPIAR, false)

    override fun anotarLimpieza(pendiente: Boolean) {
        // commit y no apply: el marcador se escribe en disco de forma síncrona
        prefs.edit(commit = true) { putBoolean(LIMPIAR, pendiente) }
    }

    private companion object {
        const val HECHO = "hecho_en"
        const val PORQUE = "porque"
        const val CONTEO = "ultimo_conteo"
        const val LIMPIAR = "limpiar_almacenamiento_web"
    }
}
