/*
 * Checks the Estabilidad evaluation of a stream of probe samples as it moves through warming up,
 * stabilizing, stable, and failing to converge. The elapsed time in milliseconds is passed
 * separately from the samples. valoresDeLaVentana and nota describe the final reading.
 */
package com.brivodex.acoply.campo.dominio.sonda

import org.junit.Assert.assertEquals
import org.junit.Test

class EstabilidadTest {

    /**
     * Builds hastaS + 1 samples, one per second starting at t = 0. pH is given per second,
     * humidity by parameter, and the other variables are fixed.
     */
    private fun muestras(hastaS: Int, humedad: Double = 30.0, ph: (Int) -> Double) = (0..hastaS).map { s ->
        Estabilidad.Muestra(
            t = s * 1000L,
            valores = mapOf(
                VariableSonda.PH to ph(s),
                VariableSonda.HUMEDAD to humedad,
                VariableSonda.TEMPERATURA to 23.46,
                VariableSonda.CONDUCTIVIDAD to 480.0,
                VariableSonda.NITROGENO to 41.0,
            ),
        )
    }

    @Test
    fun ventanaEstableTrasCalentarYTiempoMinimo() {
        val quietas = muestras(25) { 6.5 }
        // Four samples after 3 s: still warming up.
        assertEquals(Estabilidad.Estado.CALENTANDO, Estabilidad.evaluar(quietas.take(4), 3_000).estado)
        val antes = Estabilidad.evaluar(quietas.take(13), 12_000)
        assertEquals(Estabilidad.Estado.ESTABILIZANDO, antes.estado)
        // 12 s elapsed and 8 s missing means this case needs at least 20 s before it can be judged
        // stable.
        assertEquals("Faltan 8 s de lectura.", antes.motivo)

        val e = Estabilidad.evaluar(quietas, 25_000)
        assertEquals(Estabilidad.Estado.ESTABLE, e.estado)
        // Of the 26 samples, 11 make up the window.
        assertEquals(11, e.muestrasEnVentana)
        // Mediana de la ventana redondeada a la resolución nativa; sin resolución, la mediana cruda.
        val v = Estabilidad.valoresDeLaVentana(quietas, 25_000)
        // 23.46 is rounded to 23.5. Nitrogen has no resolution, so its raw median 41.0 is kept.
        assertEquals(23.5, v.getValue(VariableSonda.TEMPERATURA), 1e-9)
        assertEquals(41.0, v.getValue(VariableSonda.NITROGENO), 0.0)
        assertEquals(
            "Mediana de 11 muestras tras 25 s de estabilización (criterio v1).",
            Estabilidad.nota(e),
        )
    }

    @Test
    fun variableQueSeMueveOEnCeroNoEstabilizaYAgotaElTiempo() {
        val subiendo = muestras(90) { 6.0 + it * 0.05 }
        // pH climbs 0.05 per second, from 6.0 to 7.5 over these 31 samples. The state stays
        // ESTABILIZANDO, and the reason names the direction of change.
        val e = Estabilidad.evaluar(subiendo.take(31), 30_000)
        assertEquals(Estabilidad.Estado.ESTABILIZANDO, e.estado)
        assertEquals("El pH sigue subiendo. Deja la sonda clavada.", e.motivo)

        // pH is perfectly steady but humidity stays at 0.0, so the reason points at probe
        // placement instead.
        val seca = muestras(30, humedad = 0.0) { 6.5 }
        assertEquals(
            "La humedad sigue en cero: revisa que la sonda esté bien clavada.",
            Estabilidad.evaluar(seca, 30_000).motivo,
        )

        // The same rising series gives up with SIN_CONVERGER at 90 s, whereas at 30 s it was still
        // stabilizing.
        assertEquals(Estabilidad.Estado.SIN_CONVERGER, Estabilidad.evaluar(subiendo, 90_000).estado)
    }
}
