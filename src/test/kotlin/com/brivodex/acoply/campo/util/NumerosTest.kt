/*
 * Tests the parsing and formatting helpers for numbers typed in the field. interpretarNumero and
 * interpretarEntero return a LecturaNumero: Numero with the value, Vacio for blank input, or
 * Invalido with a Spanish message in motivo. fmtNumero and numeroComoJs turn doubles back into
 * text, and normalizarNombre gives a key for name search.
 */
package com.brivodex.acoply.campo.util

import org.junit.Assert.assertEquals
import org.junit.Test

class NumerosTest {

    /**
     * The cast throws ClassCastException when the reading is not Invalido, so an input that parses
     * by mistake fails the test here.
     */
    private fun motivo(l: LecturaNumero) = (l as LecturaNumero.Invalido).motivo

    @Test
    fun leeElFormatoMexicanoYDiceQueFalla() {
        assertEquals(LecturaNumero.Numero(15.0), interpretarNumero("15"))
        // Surrounding spaces are trimmed, and the comma is read only as a thousands separator, so
        // " 1,500.25 " gives 1500.25.
        assertEquals(LecturaNumero.Numero(1500.25), interpretarNumero(" 1,500.25 "))
        assertEquals(LecturaNumero.Numero(1_500_000.0), interpretarNumero("1,500,000"))
        assertEquals(LecturaNumero.Numero(0.5), interpretarNumero(".5"))
        assertEquals(LecturaNumero.Numero(12.0), interpretarNumero("12."))
        // A negative is accepted only with negativos = true; with the default, the same "-3" gives
        // the Invalido checked below.
        assertEquals(LecturaNumero.Numero(-3.0), interpretarNumero("-3", negativos = true))
        assertEquals(LecturaNumero.Vacio, interpretarNumero("  "))

        assertEquals("«-3» es negativo, y aquí no cabe un número negativo.", motivo(interpretarNumero("-3")))
        assertEquals("«abc» no es un número.", motivo(interpretarNumero("abc")))
        // startsWith and endsWith check only part of the message, so the wording after or before
        // it can change without breaking the test.
        assertEquals(true, motivo(interpretarNumero("1.2.3")).startsWith("«1.2.3» lleva más de un punto."))
        assertEquals(
            true,
            motivo(interpretarNumero("1,5")).endsWith("Si es un decimal, escríbelo con punto: «1.5»"),
        )
        // "1500,000" is rejected because four digits come before the comma. "1,5" is rejected too,
        // and its message suggests the decimal "1.5".
        assertEquals(true, motivo(interpretarNumero("1500,000")).startsWith("«1500,000» no se puede leer"))
        assertEquals(true, motivo(interpretarNumero("1.5,0")).startsWith("«1.5,0» no está escrito como en México"))

        assertEquals(LecturaNumero.Numero(14.0), interpretarEntero("14"))
        assertEquals("«2.5» no es un número entero.", motivo(interpretarEntero("2.5")))
    }

    @Test
    fun escribeComoJsYConComaDeMiles() {
        assertEquals("12,000,000", fmtNumero(12_000_000.0, 0))
        assertEquals("1,234.57", fmtNumero(1234.5678, 2))
        assertEquals("-2.5", fmtNumero(-2.5))
        // NaN formats as an empty string rather than "NaN".
        assertEquals("", fmtNumero(Double.NaN))

        // Like JavaScript's Number toString, 1e7 prints in full rather than as Kotlin's "1.0E7".
        // Exponent form appears below 1e-6 and from 1e21.
        assertEquals("10000000", numeroComoJs(1.0E7))
        assertEquals("0.0001", numeroComoJs(0.0001))
        assertEquals("1e-7", numeroComoJs(1.0E-7))
        assertEquals("1e+21", numeroComoJs(1.0E21))
        assertEquals("-1.5", numeroComoJs(-1.5))
    }

    @Test
    fun nombresSinAcentosParaBuscar() {
        // Trims, lowercases and drops accents, so differently written names compare equal.
        assertEquals("clorpirifos", normalizarNombre(" Clorpirifós"))
        assertEquals(normalizarNombre("ABAMECTINA"), normalizarNombre("Abamectína"))
    }
}
