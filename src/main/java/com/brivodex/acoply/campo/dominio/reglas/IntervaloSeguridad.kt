package com.brivodex.acoply.campo.dominio.reglas

import kotlin.math.max
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/**
 * Intervalo de Seguridad (PHI) y carencia. Logica pura, sin Android (testeable en
 * la JVM). "En carencia" es el estado derivado: un campo pulverizado sigue bajo
 * Intervalo de Seguridad hasta la fecha segura de cosecha.
 * Las fechas son de calendario (fecha sin hora).
 */
object IntervaloSeguridad {

    /**
     * Fecha mas temprana en que se puede cosechar un campo pulverizado el
     * [fechaAplicacion] (YYYY-MM-DD) con un PHI de [phiDias]: aplicacion + PHI.
     * La carencia termina ese dia. Si la fecha no es parseable, se devuelve la
     * propia fecha de aplicacion.
     */
    fun fechaSeguraCosecha(fechaAplicacion: String, phiDias: Double): String {
        val base = fechaDeMexico(fechaAplicacion) ?: return fechaAplicacion
        // NaN, infinite and negative PHI count as 0 days, and fractions are truncated, so 7.9
        // becomes 7.
        val dias = if (phiDias.isFinite()) max(0, phiDias.toInt()) else 0
        return base.plus(DatePeriod(days = dias)).toString()
    }

    /**
     * Dias que faltan para cosechar un campo. > 0 = en carencia, 0 = cosechable hoy,
     * < 0 = libre. null = sin [fechaSegura] o no parseable.
     */
    fun diasParaCosechar(fechaSegura: String?, hoy: LocalDate): Int? {
        // take(10) keeps only the YYYY-MM-DD prefix, so a longer stored value still parses. Null
        // becomes empty, which fails to parse and gives null.
        val segura = fechaDeMexico(fechaSegura.orEmpty().take(10)) ?: return null
        // The result is positive while segura is after hoy.
        return hoy.daysUntil(segura) // fechaSegura - hoy
    }

    /** El campo ya puede cosecharse (fuera del intervalo de seguridad). */
    fun fueraDeCarencia(dias: Int?): Boolean = dias != null && dias <= 0

    /** El campo sigue bajo PHI (o no hay fecha segura valida). */
    fun enCarencia(fechaSegura: String?, hoy: LocalDate): Boolean =
        !fueraDeCarencia(diasParaCosechar(fechaSegura, hoy))

    /** PHI efectivo; 0 si no se capturo. */
    fun phiEfectivo(phiDias: Int?): Int = phiDias ?: 0

    /**
     * Only ISO YYYY-MM-DD text parses. Any failure gives null instead of throwing.
     */
    private fun fechaDeMexico(texto: String): LocalDate? =
        runCatching { LocalDate.parse(texto) }.getOrNull()
}
