/*
 * Rounds doubles with halves going up and prints them the way JavaScript's String() does.
 * numeroComoJs splits Kotlin's own toString into significant digits and a decimal exponent, then
 * lays them out again.
 */
package com.brivodex.acoply.campo.util

import kotlin.math.floor

/**
 * Redondeo como Math.round de JS: la mitad sube.
 */
fun redondearJs(x: Double): Double {
    // Infinitos y NaN se devuelven tal cual.
    if (Math.abs(x) > Double.MAX_VALUE) return x
    val baja = floor(x)
    // Halves go toward positive infinity. For -2.5, floor gives -3, the difference is 0.5, so the
    // result is -2.
    return if (x - baja >= 0.5) baja + 1.0 else baja
}

fun redondearA(
    x: Double,
    decimales: Int,
): Double {
    var potencia = 1.0
    repeat(decimales) { potencia *= 10.0 }
    return redondearJs(x * potencia) / potencia
}

/**
 * Escribe el número siguiendo las reglas de String(valor) en JS; NaN e
 * infinitos dan "null".
 */
fun numeroComoJs(x: Double): String {
    if (x.isNaN() || x.isInfinite()) return "null"
    if (x == 0.0) return "0"
    val negativo = x < 0
    val valor = Math.abs(x)
    val notacion = valor.toString().split('E')
    val digitos = notacion[0]
    val exp = notacion.getOrNull(1)?.toInt() ?: 0
    val puntoAt = digitos.indexOf('.').let { if (it < 0) digitos.length else it }
    val todos = digitos.replace(".", "")
    val primeros = todos.length - todos.trimStart('0').length
    val sig = todos.trimStart('0')
    // exponente is the number of digits before the decimal point. For 1.5E-7 it is puntoAt 1 + exp
    // -7 - 0 leading zeros = -6, which lands in the exponent branch as "1.5e-7".
    val exponente = puntoAt + exp - primeros
    val limpio = sig.trimEnd('0')
    if (limpio.isEmpty()) return "0"
    val len = limpio.length

    val plano: String
    // 1.2E7 gives limpio "12" and exponente 8, so it prints in full as "12000000".
    if (len <= exponente && exponente < 22) {
        plano = limpio + "0".repeat(exponente - len)
    } else if (1 <= exponente && exponente < 22) {
        plano = limpio.substring(0, exponente) + "." + limpio.substring(exponente)
    } else if (-5 <= exponente && exponente < 1) {
        plano = "0." + "0".repeat(-exponente) + limpio
    } else {
        // Outside these ranges the exponent form keeps one digit before the point.
        val e = exponente - 1
        val eSigno = if (e < 0) "-" else "+"
        val mantisa = if (len == 1) limpio else "${limpio[0]}." + limpio.substring(1)
        plano = mantisa + "e" + eSigno + Math.abs(e)
    }
    return if (negativo) "-$plano" else plano
}
