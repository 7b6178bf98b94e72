/*
 * Checks that Calibracion.aplicar corrects each variable with the profile in force at the capture
 * instant. It also checks that nota names only the variables whose value actually changed, and
 * returns null when none did.
 */
package com.brivodex.acoply.campo.dominio.sonda

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CalibracionTest {

    @Test
    fun perfilVigenteEnLaFechaDeCaptura() {
        val perfiles = listOf(
            PerfilCalibracion(VariableSonda.PH, offset = 0.2, escala = 1.0, vigenteDesde = "2026-01-01"),
            PerfilCalibracion(VariableSonda.PH, offset = 0.5, escala = 1.0, vigenteDesde = "2026-06-01"),
            PerfilCalibracion(VariableSonda.CONDUCTIVIDAD, offset = 0.0, escala = 1.1, vigenteDesde = "2025-01-01"),
            PerfilCalibracion(VariableSonda.HUMEDAD, offset = 0.0, escala = 1.0, vigenteDesde = "2025-01-01"),
        )
        val valores = mapOf(
            VariableSonda.PH to 6.43,
            VariableSonda.HUMEDAD to 31.2,
            VariableSonda.CONDUCTIVIDAD to 455.0,
            VariableSonda.TEMPERATURA to 22.1,
        )
        // For pH the later profile is not yet in force, so 6.43 × 1.0 + 0.2 = 6.63, returned as
        // 6.6. Conductivity is 455 × 1.1 = 500.5, returned as 501.0. Humidity's profile is the
        // identity, and temperature has no profile at all.
        val r = Calibracion.aplicar(valores, perfiles, "2026-03-10T12:00:00.000Z")
        // valor * escala + offset, redondeado a los decimales de la variable; la identidad no cuenta.
        assertEquals(
            mapOf(
                VariableSonda.PH to 6.6,
                VariableSonda.HUMEDAD to 31.2,
                VariableSonda.CONDUCTIVIDAD to 501.0,
                VariableSonda.TEMPERATURA to 22.1,
            ),
            r.valores,
        )
        // Humidity is left out even though a profile is in force for it, because applying that
        // profile changes nothing.
        assertEquals(listOf(VariableSonda.PH, VariableSonda.CONDUCTIVIDAD), r.aplicadas)
        assertEquals(
            "Valores corregidos con el perfil de calibración vigente del equipo: pH, Conductividad.",
            Calibracion.nota(r.aplicadas),
        )

        // Antes de que rija ningún perfil, nada se corrige.
        val antes = Calibracion.aplicar(valores, perfiles, "2024-12-31T23:00:00.000Z")
        // At an instant before every vigenteDesde, the input map comes back unchanged and nota
        // returns null.
        assertEquals(valores, antes.valores)
        assertNull(Calibracion.nota(antes.aplicadas))
    }
}
