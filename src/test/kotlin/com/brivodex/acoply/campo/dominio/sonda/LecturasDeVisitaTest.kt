/*
 * Checks that LecturasDeVisita.registrar turns one probe or manual reading into a
 * lectura.registrar outbox row for a visit, read back through visitaQueries. A probe reading is
 * corrected only with that probe's calibration profiles and compared with the crop's threshold. It
 * is stored with a checksum of its raw frame and the probe's transport. A manual reading skips
 * calibration. The payload is read back with valoresDe, estadoDe and notasDe, and a reading whose
 * capture time cannot be parsed is refused with nothing queued.
 */
package com.brivodex.acoply.campo.dominio.sonda

import android.app.Application
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.BaseCifrada
import com.brivodex.acoply.campo.datos.CifradorEnMemoria
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sesion.AlmacenSesion
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import com.brivodex.acoply.campo.sesion.ServicioTokens
import com.brivodex.acoply.campo.sesion.Sesion
import com.brivodex.acoply.campo.sync.Capturas
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.Reloj
import kotlin.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LecturasDeVisitaTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val driver = BaseCifrada.abrir(ctx, PreferenciasCifradas(ctx, "campo_cifrado", CifradorEnMemoria()))
    private val base = BaseCampo(driver)
    /**
     * Fixed epoch milliseconds shared by the clock and the UUID generator, and also turned into
     * the capture time below.
     */
    private val ms = 1_773_144_000_000L
    private val reloj = object : Reloj {
        override fun ahora() = Instant.fromEpochMilliseconds(ms)
    }
    private val uuid = GeneradorUuidV7({ ms })
    /**
     * The store returns the same u1 session on every read, so no iniciar call is needed here. The
     * token service throws if a refresh is ever attempted.
     */
    private val sesion = GestorSesion(
        object : AlmacenSesion {
            override fun leer() = Sesion("acceso", "refresco", Long.MAX_VALUE, "u1")
            override fun guardar(sesion: Sesion) = Unit
            override fun borrar() = Unit
        },
        object : ServicioTokens {
            override suspend fun refrescar(refreshToken: String) = error("sin red en la prueba")
            override suspend fun cerrar(accessToken: String) = Unit
        },
        reloj,
    )
    private val lecturas = LecturasDeVisita(Capturas(base, uuid, reloj, sesion), uuid, reloj)
    private val destino = DestinoLectura("o1", "h1", "v1", "aguacate", "El Mirador")
    private val sonda = SondaRegistrada("s1", "o1", "THE-0042", null, "THE01888", "usb_hid", true)
    /**
     * Only the pH profile belongs to probe s1. The humidity profile is for sondaId otra and must
     * not touch this probe's readings.
     */
    private val perfiles = listOf(
        PerfilCalibracion(VariableSonda.PH, offset = 0.2, escala = 1.0, vigenteDesde = "2020-01-01", sondaId = "s1"),
        PerfilCalibracion(VariableSonda.HUMEDAD, offset = 5.0, escala = 1.0, vigenteDesde = "2020-01-01", sondaId = "otra"),
    )
    /**
     * pH range 5.5–6.5 for aguacate, the crop named in destino.
     */
    private val umbrales = listOf(UmbralConfigurado("ph", "aguacate", 5.5, 6.5))

    @After
    fun cerrar() = driver.close()

    private fun encoladas() = base.visitaQueries.lecturasDeVisita("v1").executeAsList()

    @Test
    fun laSondaSeCalibraConSuPerfilLaManualNoYSinHoraLegibleNoSeEncola() {
        // The capture time as an ISO string with milliseconds; measured_at must equal it exactly.
        val capturada = isoConMilisegundos(ms)
        val crudo = LecturasDeVisita.crudoDeSonda("aa 00 22", true, buildJsonObject { put("estado", "estable") })
        val deSonda = TramaSonda(
            capturada, mapOf(VariableSonda.PH to 6.43, VariableSonda.HUMEDAD to 31.2), crudo, OrigenLectura.SONDA,
        )
        // The cast fails the test unless the result is Encolada, whose clientUuid is then matched
        // against the row.
        val r = lecturas.registrar(destino, deSonda, sonda, perfiles, umbrales) as ResultadoRegistro.Encolada

        val fila = encoladas().single()
        // The summary shows the corrected pH 6.6 next to the uncorrected humidity 31.2.
        assertEquals(
            listOf("lectura.registrar", r.clientUuid, "Lectura de sonda · pH 6.6 · 31.2 % · El Mirador"),
            listOf(fila.kind, fila.client_uuid, fila.resumen),
        )
        val p = jsonCampo.parseToJsonElement(fila.payload).jsonObject
        // Sólo el perfil de esta sonda; 6.6 pasa el umbral del cultivo y queda con observación.
        assertEquals(mapOf(VariableSonda.PH to 6.6, VariableSonda.HUMEDAD to 31.2), LecturasDeVisita.valoresDe(p))
        // 6.6 is above the 6.5 ceiling, so the reading is kept but marked CON_OBSERVACION, with
        // the threshold note first.
        assertEquals(EstadoValidacion.CON_OBSERVACION, LecturasDeVisita.estadoDe(p))
        assertEquals(
            listOf(
                "pH: 6.6 está fuera del rango habitual (5.5–6.5); revisa la sonda.",
                "Valores corregidos con el perfil de calibración vigente del equipo: pH.",
            ),
            LecturasDeVisita.notasDe(p),
        )
        assertEquals(capturada, p.getValue("measured_at").jsonPrimitive.content)
        val raw = p.getValue("raw").jsonObject
        // The checksum is computed over the raw object that crudoDeSonda built, and the transport
        // comes from the registered probe.
        assertEquals(ValidacionSonda.checksum(crudo), raw.getValue("checksum").jsonPrimitive.content)
        assertEquals("usb_hid", raw.getValue("transport").jsonPrimitive.content)

        val manual = TramaSonda(capturada, mapOf(VariableSonda.PH to 6.43), buildJsonObject { }, OrigenLectura.MANUAL)
        // A manual reading with no probe gets no profile, so 6.43 is stored unchanged.
        lecturas.registrar(destino, manual, null, perfiles, umbrales)
        val p2 = jsonCampo.parseToJsonElement(encoladas().last().payload).jsonObject
        assertEquals(mapOf(VariableSonda.PH to 6.43), LecturasDeVisita.valoresDe(p2))
        assertEquals("manual", p2.getValue("session").jsonObject.getValue("capture_mode").jsonPrimitive.content)

        // A capture time that does not parse yields SinLectura and queues nothing, so the count
        // stays at two.
        val sinHora = lecturas.registrar(destino, manual.copy(capturadaEn = "ayer"), null, perfiles, umbrales)
        assertTrue(sinHora is ResultadoRegistro.SinLectura)
        assertEquals(2, encoladas().size)
    }
}
