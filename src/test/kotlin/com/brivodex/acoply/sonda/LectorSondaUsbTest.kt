/*
 * Tests LectorSondaUsb against a probe simulated by a text file named SensorUsbHid.ARCHIVO in the
 * app's files directory. The file's presence makes the probe count as connected. Its "serie" line
 * gives the serial number, and its numbered lines give raw register values. The test then checks
 * that a read frame comes back with a valid CRC and decodes to scaled values, and that deleting
 * the file disconnects the probe.
 */
package com.brivodex.acoply.sonda

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brivodex.acoply.campo.dominio.sonda.The01888
import com.brivodex.acoply.campo.dominio.sonda.VariableSonda
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LectorSondaUsbTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val simulada = File(app.filesDir, SensorUsbHid.ARCHIVO)

    @Test
    fun leeLaSondaConectadaPorUsb(): Unit = runBlocking {
        // Registers 0, 1 and 3 come back divided by 10: -25 gives -2.5 °C, 312 gives 31.2 and 65
        // gives pH 6.5. Registers 2, 4, 5 and 6 stay as written, for example 480 and 41.
        simulada.writeText("serie=THE-0042\n0=-25\n1=312\n2=480\n3=65\n4=41\n5=12\n6=90\n")
        val lector = LectorSondaUsb(app)
        assertEquals(1, lector.conectadas().size)
        assertEquals("THE-0042", lector.serie())

        val resp = lector.intercambiar(The01888.tramaLectura())
        assertTrue(The01888.crcValido(resp))
        assertEquals(
            mapOf(
                VariableSonda.TEMPERATURA to -2.5,
                VariableSonda.HUMEDAD to 31.2,
                VariableSonda.CONDUCTIVIDAD to 480.0,
                VariableSonda.PH to 6.5,
                VariableSonda.NITROGENO to 41.0,
                VariableSonda.FOSFORO to 12.0,
                VariableSonda.POTASIO to 90.0,
            ),
            The01888.aValores(resp),
        )
        // While a probe is connected, an arbitrary 10-byte frame is refused with
        // IllegalArgumentException, which is distinct from the ErrorSonda thrown below when no
        // probe is present.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { lector.intercambiar(ByteArray(10)) } }

        // Deleting the file unplugs the simulated probe, so conectadas() becomes empty and any
        // exchange fails.
        simulada.delete()
        assertTrue(lector.conectadas().isEmpty())
        assertThrows(ErrorSonda::class.java) { runBlocking { lector.intercambiar(The01888.tramaLectura()) } }
    }
}
