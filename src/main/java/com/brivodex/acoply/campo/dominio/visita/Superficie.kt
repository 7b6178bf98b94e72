package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.util.LecturaNumero
import com.brivodex.acoply.campo.util.interpretarNumero
import com.brivodex.acoply.campo.util.numeroComoJs

/** Superficie del terreno lista para enviar al servidor. */
object Superficie {
    /** ¿El texto de superficie se entiende (vacío o un número)? */
    fun legible(texto: String): Boolean = interpretarNumero(texto) !is LecturaNumero.Invalido

    /** Número a partir de las hectáreas canónicas; vacío si no hay o no son válidas. */
    fun deHectareas(hectareas: Double?): String {
        // Null, NaN, infinite or negative hectares all yield an empty string.
        val n = hectareas?.takeIf { it.isFinite() && it >= 0 } ?: return ""
        val texto = numeroComoJs(n)
        // The formatted number must still pass legible, otherwise empty is sent.
        return if (texto != null && legible(texto)) texto else ""
    }

    /**
     * Texto para el servidor: el propio texto si no está en blanco y se lee; si no,
     * las hectáreas canónicas; si tampoco hay, vacío.
     */
    fun paraElServidor(texto: String, hectareas: Double?): String {
        // Valid typed text takes priority; blank or unreadable text falls back to the hectares.
        if (texto.isNotBlank() && legible(texto)) return texto
        return deHectareas(hectareas)
    }
}
