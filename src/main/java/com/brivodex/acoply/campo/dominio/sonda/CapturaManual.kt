package com.brivodex.acoply.campo.dominio.sonda

import com.brivodex.acoply.campo.util.LecturaNumero
import com.brivodex.acoply.campo.util.interpretarNumero

/**
 * Lectura de los campos de la captura manual: todos opcionales, pero un
 * campo con un texto que no es un número legible queda marcado como
 * problema de captura.
 */
object CapturaManual {

    /** Clave de la profundidad capturada. */
    const val PROFUNDIDAD = "profundidad"

    data class Campo(val valor: Double?, val problema: String?)

    /**
     * Depth is read without a sign. Variables are read with negativos.
     */
    fun profundidadCm(texto: String): Campo = when (val n = interpretarNumero(texto)) {
        LecturaNumero.Vacio -> Campo(null, null)
        is LecturaNumero.Invalido -> Campo(null, n.motivo)
        is LecturaNumero.Numero -> Campo(n.valor, null)
    }

    fun variable(texto: String?): Campo = when (val n = interpretarNumero(texto, negativos = true)) {
        LecturaNumero.Vacio -> Campo(null, null)
        is LecturaNumero.Invalido -> Campo(null, n.motivo)
        is LecturaNumero.Numero -> Campo(n.valor, null)
    }

    data class Leida(
        val valores: Map<VariableSonda, Double>,
        val profundidadCm: Double?,
        /** Problemas por clave de campo. */
        val problemas: Map<String, String>,
        /** Primer problema encontrado, en orden de lectura. */
        val problema: String?,
    )

    /** Lee todos los campos de golpe. */
    fun leer(
        textos: Map<String, String>,
        profundidad: String,
    ): Leida {
        val problemas = mutableMapOf<String, String>()
        var primero: String? = null
        /**
         * Each key keeps its last reason. primero keeps only the first problem, labelled for
         * display.
         */
        fun mancha(clave: String, etiqueta: String, motivo: String) {
            problemas[clave] = motivo
            primero = primero ?: "$etiqueta: $motivo"
        }

        /**
         * Depth is read before the variables, so its problem comes first in primero.
         */
        val profCampo = profundidadCm(profundidad)
        profCampo.problema?.let { mancha(PROFUNDIDAD, "Profundidad", it) }

        val valores = mutableMapOf<VariableSonda, Double>()
        /**
         * Only keys matching a VariableSonda.clave are read. Other entries in textos are ignored.
         */
        for (v in VariableSonda.entries) {
            val campo = variable(textos[v.clave])
            campo.valor?.let { valores[v] = it }
            campo.problema?.let { mancha(v.clave, v.etiqueta, it) }
        }
        return Leida(valores, profCampo.valor, problemas, primero)
    }
}
