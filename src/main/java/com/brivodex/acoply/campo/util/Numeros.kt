package com.brivodex.acoply.campo.util

import kotlin.math.abs
import kotlin.math.floor

/**
 * Lee un número escrito con coma de miles y punto decimal (1,500.25); lo que
 * no encaje da [LecturaNumero.Invalido] con el motivo para el usuario.
 *
 * [negativos] dice si se admite el signo menos.
 */
fun interpretarNumero(
    texto: String?,
    negativos: Boolean = false,
): LecturaNumero {
    val s = (texto ?: "").trim()
    if (s.isEmpty()) return LecturaNumero.Vacio
    fun invalido(motivo: String) = LecturaNumero.Invalido("«$s» $motivo")

    var signo = 1.0
    var cuerpo = s
    if (cuerpo.startsWith("-")) {
        if (!negativos) {
            return invalido("es negativo, y aquí no cabe un número negativo.")
        }
        signo = -1.0
        cuerpo = cuerpo.substring(1)
    }
    val partes = cuerpo.split('.')
    if (partes.size > 2) {
        return invalido(
            "lleva más de un punto. En México el punto es el decimal y va una sola vez; " +
                "los miles se separan con coma (1,500,000).",
        )
    }
    var enteros = partes[0]
    val decimales = partes.getOrNull(1)
    // Las comas no pueden venir después del punto.
    if (decimales != null && decimales.contains(',')) {
        return invalido(
            "no está escrito como en México: los miles van con coma y los decimales " +
                "con punto (p. ej. 1,500.25).",
        )
    }
    if (decimales != null && !SOLO_DIGITOS.matches(decimales)) return invalido("no es un número.")
    if (enteros.isEmpty()) {
        if (decimales.isNullOrEmpty()) return invalido("no es un número.")
        enteros = "0" // ".50"
    } else if (!ENTERO_SIMPLE.matches(enteros)) {
        if (!enteros.contains(',')) return invalido("no es un número.")
        if (!ENTERO_CON_MILES.matches(enteros)) {
            // Una sola coma y sin punto: quizá era un decimal escrito con coma.
            val decimalConComa =
                enteros.count { it == ',' } == 1 && decimales == null
            val hintDecimal =
                if (decimalConComa) {
                    " Si es un decimal, escríbelo con punto: «${s.replaceFirst(',', '.')}»"
                } else {
                    ""
                }
            return invalido(
                "no se puede leer: en México la coma separa miles de tres en tres " +
                    "(1,500 es mil quinientos) y el decimal va con punto.$hintDecimal",
            )
        }
        enteros = enteros.replace(",", "")
    }
    val flotante =
        if (decimales.isNullOrEmpty()) enteros else "$enteros.$decimales"
    val valor = flotante.toDoubleOrNull()
    // toDoubleOrNull da infinito, no null, con cifras enormes.
    if (valor == null || !valor.isFinite()) return invalido("no es un número.")
    return LecturaNumero.Numero(signo * valor)
}

fun interpretarEntero(
    texto: String?,
    negativos: Boolean = false,
): LecturaNumero =
    when (val lectura = interpretarNumero(texto, negativos)) {
        is LecturaNumero.Numero ->
            // No se redondea en silencio.
            if (lectura.valor == floor(lectura.valor)) {
                lectura
            } else {
                LecturaNumero.Invalido("«${(texto ?: "").trim()}» no es un número entero.")
            }
        else -> lectura
    }

private val SOLO_DIGITOS = Regex("[0-9]*")

private val ENTERO_SIMPLE = Regex("[0-9]+")
private val ENTERO_CON_MILES = Regex("[0-9]{1,3}(,[0-9]{3})+")

/** El número escrito en [texto], o null si no se pudo leer. */
fun leerNumero(texto: String?): Double? {
    val lectura = interpretarNumero(texto, negativos = true)
    return (lectura as? LecturaNumero.Numero)?.valor
}

/**
 * Por qué [texto] no se puede leer como número, o null si está bien. Vacío no
 * cuenta como problema.
 */
fun problemaDeNumero(
    texto: String?,
    negativos: Boolean = true,
): String? = (interpretarNumero(texto, negativos) as? LecturaNumero.Invalido)?.motivo

/**
 * El problema del primer campo escrito que no se puede leer, con su etiqueta
 * delante; cada par es (texto, etiqueta).
 */
fun primerProblemaNumerico(
    campos: List<Pair<String, String>>,
    negativos: Boolean = true,
): String? =
    campos.firstNotNullOfOrNull { (texto, etiqueta) ->
        problemaDeNumero(texto, negativos)?.let { "$etiqueta: $it" }
    }

/**
 * Formatea con coma de miles y hasta [decimales] decimales, sin ceros a la
 * derecha. null, NaN e infinitos dan cadena vacía.
 */
fun fmtNumero(
    n: Double?,
    decimales: Int = 1,
): String {
    if (n == null || !(abs(n) <= Double.MAX_VALUE)) return ""
    var potencia = 1.0
    repeat(decimales) { potencia *= 10.0 }
    val cuantizado = floor(abs(n) * potencia + 0.5)
    val entero = floor(cuantizado / potencia)
    // Parte decimal ya redondeada, como entero.
    val cents = (cuantizado - potencia * entero).toLong()

    val numEntero =
        numeroComoJs(entero).reversed().chunked(3).joinToString(",").reversed()
    val frac = if (decimales == 0) "" else "$cents".padStart(decimales, '0').trimEnd('0')
    val signo = if (n < 0 && cuantizado > 0.0) "-" else ""
    return signo + numEntero + if (frac.isNotEmpty()) ".$frac" else ""
}
