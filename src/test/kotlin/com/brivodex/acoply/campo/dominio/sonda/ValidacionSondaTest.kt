/*
 * Tests the checks applied to probe readings. ValidacionSonda.validar takes a TramaSonda and the
 * current time in epoch milliseconds, and optionally thresholds from Umbrales.resolver. It returns
 * a result whose lectura, when present, carries a validation state, the values it kept and the
 * reasons in Spanish. Umbrales.resolver merges configured thresholds for each variable, and
 * CapturaManual.leer turns typed text into values plus a map of problems for each field.
 */
package com.brivodex.acoply.campo.dominio.sonda

import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.time.Instant

class ValidacionSondaTest {

    /**
     * The capture time and "now" are the same instant, so any frame that keeps the default
     * timestamp is never ahead of the clock.
     */
    private val captura = "2026-03-10T12:00:00.000Z"
    private val ahora = Instant.parse(captura).toEpochMilliseconds()

    /**
     * Builds a manual frame with an empty raw JSON object. `en` replaces the timestamp when a test
     * needs a skewed clock.
     */
    private fun trama(vararg valores: Pair<VariableSonda, Double>, en: String = captura) =
        TramaSonda(en, valores.toMap(), buildJsonObject { }, OrigenLectura.MANUAL)

    @Test
    fun aceptadaObservadaYRechazada() {
        // pH 6.5 and humidity 30 both sit inside their plausible ranges, so the reading is
        // accepted with no alerts.
        val ok = ValidacionSonda.validar(trama(VariableSonda.PH to 6.5, VariableSonda.HUMEDAD to 30.0), ahora)
        assertEquals(EstadoValidacion.ACEPTADA, ok.lectura!!.estadoValidacion)
        assertTrue(ok.alertas.isEmpty())

        // Fuera del rango plausible: entra, con observación.
        val rara = ValidacionSonda.validar(trama(VariableSonda.PH to 9.5), ahora).lectura!!
        assertEquals(EstadoValidacion.CON_OBSERVACION, rara.estadoValidacion)
        assertEquals(9.5, rara.valoresMedidos[VariableSonda.PH])
        // The reason text is matched exactly: 9.5 falls outside the 4–9 habitual range but within
        // physical limits, so the value is kept.
        assertEquals(listOf("pH: 9.5 está fuera del rango habitual (4–9); revisa la sonda."), rara.razonValidacion)

        // Pasado el límite físico, o no numérico: el campo sale y la lectura queda rechazada.
        val mala = ValidacionSonda.validar(
            trama(VariableSonda.PH to 6.5, VariableSonda.HUMEDAD to 120.0, VariableSonda.TEMPERATURA to Double.NaN),
            ahora,
        ).lectura!!
        assertEquals(EstadoValidacion.RECHAZADA, mala.estadoValidacion)
        // Only pH survives. Humidity 120 exceeds 0–100 and the NaN temperature is not numeric, so
        // both are dropped, and any dropped field rejects the whole reading.
        assertEquals(mapOf(VariableSonda.PH to 6.5), mala.valoresMedidos)
        assertEquals(
            listOf(
                "Humedad: 120 % está fuera de lo físicamente posible (0–100); se descarta ese campo.",
                "Temperatura: valor no numérico; se descarta ese campo.",
            ),
            mala.razonValidacion,
        )

        // Sin variables, o N/P/K sin método declarado.
        assertEquals(EstadoValidacion.RECHAZADA, ValidacionSonda.validar(trama(), ahora).lectura!!.estadoValidacion)
        // Nitrogen with no declared method is not rejected; it is only flagged for observation.
        assertEquals(
            EstadoValidacion.CON_OBSERVACION,
            ValidacionSonda.validar(trama(VariableSonda.NITROGENO to 40.0), ahora).lectura!!.estadoValidacion,
        )

        // Reloj más de 24 h adelantado: no hay lectura.
        val futura = ValidacionSonda.validar(trama(VariableSonda.PH to 6.5, en = "2026-03-12T12:00:00.000Z"), ahora)
        // The frame is 48 h ahead of `ahora`, past the 24 h allowance, so no reading is produced
        // and the result reports an error.
        assertNull(futura.lectura)
        assertTrue(futura.hayError)
    }

    @Test
    fun umbralesDelCultivoAntesQueLosDeLaOrganizacion() {
        // A pH range for the whole organization (null crop, 5.0–7.5) and a narrower one for
        // "aguacate" (5.5–6.5).
        val configurados = listOf(
            UmbralConfigurado("ph", null, 5.0, 7.5),
            UmbralConfigurado("ph", "aguacate", 5.5, 6.5),
        )
        val aguacate = Umbrales.resolver(configurados, "aguacate")
        // A crop-specific entry wins over the organization entry. Humidity has no configured
        // entry, so it falls back to the default.
        assertEquals(UmbralEfectivo(5.5, 6.5, OrigenUmbral.CULTIVO), aguacate[VariableSonda.PH])
        assertEquals(OrigenUmbral.DEFAULT, aguacate.getValue(VariableSonda.HUMEDAD).origen)
        // For "limon" no crop entry matches, so the organization range applies.
        assertEquals(OrigenUmbral.ORGANIZACION, Umbrales.resolver(configurados, "limon").getValue(VariableSonda.PH).origen)
        // Nitrogen gets no threshold at all, not even a default.
        assertNull(aguacate[VariableSonda.NITROGENO])

        val lectura = ValidacionSonda.validar(trama(VariableSonda.PH to 6.8), ahora, aguacate).lectura!!
        // 6.8 is inside the generic 4–9 range but above the avocado maximum of 6.5, so the
        // resolved thresholds turn it into an observation.
        assertEquals(EstadoValidacion.CON_OBSERVACION, lectura.estadoValidacion)
    }

    @Test
    fun capturaManualMarcaLoIlegibleYDejaPasarLoVacio() {
        // Each input exercises one case. An empty humidity is skipped silently, "abc" is flagged,
        // "1,250" is expected to parse as 1250.0, and a depth of -3 is refused.
        val leida = CapturaManual.leer(
            mapOf("ph" to "6.5", "humedad" to "", "temperatura" to "abc", "conductividad" to "1,250"),
            profundidad = "-3",
        )
        assertEquals(mapOf(VariableSonda.PH to 6.5, VariableSonda.CONDUCTIVIDAD to 1250.0), leida.valores)
        // A refused depth leaves profundidadCm null rather than storing the negative number.
        assertNull(leida.profundidadCm)
        // Problems are keyed by field name, and depth uses the CapturaManual.PROFUNDIDAD key. The
        // empty humidity produces no entry.
        assertEquals(setOf(CapturaManual.PROFUNDIDAD, "temperatura"), leida.problemas.keys)
        assertTrue(leida.problema!!.startsWith("Profundidad: «-3» es negativo"))
        assertEquals("«abc» no es un número.", leida.problemas["temperatura"])
    }
}
