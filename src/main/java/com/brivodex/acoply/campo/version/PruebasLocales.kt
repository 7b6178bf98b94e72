package com.brivodex.acoply.campo.version

import android.content.Context

/** Aviso simulado para pruebas locales; en esta variante no simula nada. */
object PruebasLocales {
    /**
     * Always returns null, and the context is never read.
     */
    fun avisoSimulado(contexto: Context): String? = null
}
