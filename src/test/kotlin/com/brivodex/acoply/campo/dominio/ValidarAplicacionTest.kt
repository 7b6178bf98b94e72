/*
 * Checks ValidarAplicacion.errores, which maps field keys to messages and returns an empty map
 * when an application is acceptable. Per-product keys are indexed as producto, then the row index,
 * then the field name. The date is judged against the hoy passed in, not the system clock.
 */
package com.brivodex.acoply.campo.dominio

import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class ValidarAplicacionTest {
    private val hoy = LocalDate(2025, 6, 10)
    private val huerta = Huerta("h1", "o1", "El Mirador", null, null, null, null, null, null)
    private val renglon = RenglonProducto("i1", "Abamectina 1.8", listOf("abamectina"), dosis = "0.5", phiDias = "14")
    private val buena = NuevaAplicacion(huerta, hoy, listOf(renglon), mercados = listOf("USA"))

    private fun errores(a: NuevaAplicacion) = ValidarAplicacion.errores(a, hoy)

    @Test
    fun unaAplicacionCompletaPasa() {
        assertEquals(emptyMap<String, String>(), errores(buena))
        // These edge values still pass: a thousands comma in the water volume, -40 °C, 117.9 km/h
        // wind, 100 % humidity, and a 365-day PHI on a product with no insumoId.
        assertEquals(
            emptyMap<String, String>(),
            errores(buena.copy(volumenAgua = "1,000", tempC = "-40", vientoKmh = "117.9", humedad = "100",
                productos = listOf(renglon.copy(insumoId = null, phiDias = "365")))),
        )
    }

    @Test
    fun cadaCampoFueraDeRegla() {
        // Each field is pushed just past its limit: dose 0 or empty, empty unit, PHI 366 or 7.5,
        // volume "1,5", 57.1 °C, 118 km/h and 101 %.
        val mala = buena.copy(
            fecha = LocalDate(2025, 6, 11),
            productos = listOf(
                renglon.copy(insumoId = null, ingredientes = listOf(" "), dosis = "0", unidadDosis = "", phiDias = "366"),
                renglon.copy(dosis = "", phiDias = "7.5"),
            ),
            mercados = emptyList(),
            volumenAgua = "1,5",
            tempC = "57.1",
            vientoKmh = "118",
            humedad = "101",
        )
        // Product 0 has no insumoId and only a blank ingredient, which yields producto.0.producto.
        // Product 1 keeps insumoId i1, so it gets no such key.
        assertEquals(
            setOf(
                "producto.0.producto", "producto.0.dosis", "producto.0.unidadDosis", "producto.0.phiDias",
                "producto.1.dosis", "producto.1.phiDias", "fecha", "mercados", "volumenAgua", "tempC", "vientoKmh", "humedad",
            ),
            errores(mala).keys,
        )
        assertEquals("«7.5» no es un número entero.", errores(mala)["producto.1.phiDias"])
        assertEquals("La fecha es anterior a 2000: revisa el año.", errores(buena.copy(fecha = LocalDate(1999, 12, 31)))["fecha"])
        // An empty product list is reported under productos rather than under an indexed key.
        assertEquals("Agrega al menos un producto.", errores(buena.copy(productos = emptyList()))["productos"])
    }
}
