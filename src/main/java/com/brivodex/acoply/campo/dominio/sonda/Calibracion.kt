package com.brivodex.acoply.campo.dominio.sonda

import com.brivodex.acoply.campo.util.redondearA

/**
 * Corrección de los valores con el perfil de calibración del equipo.
 */
object Calibracion {

    data class Resultado(
        val valores: Map<VariableSonda, Double>,
        val aplicadas: List<VariableSonda>,
    )

    /** valor * escala + offset, redondeado a la precisión de la variable. */
    fun corregir(bruto: Double, perfil: PerfilCalibracion): Double =
        redondearA(bruto * perfil.escala + perfil.offset, perfil.variable.decimales)

    /**
     * Por variable, el perfil de fecha de inicio más reciente que ya rigió en
     * la fecha de la lectura; si ninguno rige aún, o la fecha no tiene diez
     * caracteres, no se aplica.
     */
    fun perfilVigente(
        perfiles: List<PerfilCalibracion>,
        variable: VariableSonda,
        capturadaEn: String,
    ): PerfilCalibracion? {
        /**
         * Only the first ten characters are compared as text, so lecture and profile dates must
         * share one fixed-width format for <= to order them.
         */
        val fecha = capturadaEn.take(10)
        if (fecha.length != 10) return null
        var vigente: PerfilCalibracion? = null
        for (perfil in perfiles) {
            if (perfil.variable != variable) continue
            // Strict > means that among profiles with the same start date, the earliest in the
            // list wins.
            if (perfil.vigenteDesde <= fecha &&
                (vigente == null || perfil.vigenteDesde > vigente.vigenteDesde)
            ) {
                vigente = perfil
            }
        }
        return vigente
    }

    fun aplicar(
        valores: Map<VariableSonda, Double>,
        perfiles: List<PerfilCalibracion>,
        capturadaEn: String,
    ): Resultado {
        // Returns a copy even when nothing is corrected.
        if (perfiles.isEmpty()) return Resultado(valores.toMap(), emptyList())
        val corregidos = valores.toMutableMap()
        val aplicadas = mutableListOf<VariableSonda>()
        for (variable in VariableSonda.entries) {
            // NaN or infinite readings keep their raw value and are not listed as corrected.
            val bruto = valores[variable]?.takeIf { it.isFinite() } ?: continue
            val perfil = perfilVigente(perfiles, variable, capturadaEn) ?: continue
            // Identity profiles change nothing, so they are left out of aplicadas and of the note.
            if (perfil.esIdentidad) continue
            corregidos[variable] = corregir(bruto, perfil)
            aplicadas += variable
        }
        return Resultado(corregidos, aplicadas)
    }

    fun nota(aplicadas: List<VariableSonda>): String? =
        if (aplicadas.isEmpty()) {
            null
        } else {
            "Valores corregidos con el perfil de calibración vigente del equipo: " +
                aplicadas.joinToString(", ") { it.etiqueta } + "."
        }
}
