package com.brivodex.acoply.campo.fotos

import android.app.Application
import android.graphics.Bitmap
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.visita.TipoVisita
import com.brivodex.acoply.campo.sesion.AlmacenSesionAndroid
import com.brivodex.acoply.campo.sesion.Llavero
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import com.brivodex.acoply.campo.sesion.Sesion
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Las fotos de la cámara que quedaron a medias al cerrarse la app: se sellan y entran, o se apartan. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FotosDeCamaraTest {
    private val app = RuntimeEnvironment.getApplication()
    init {
        AlmacenDeLlavesAndroid.instalar()
        AlmacenSesionAndroid(PreferenciasCifradas(app, "campo_cifrado", Llavero()))
            .guardar(Sesion("acceso", "refresco", Long.MAX_VALUE, USUARIO))
    }
    private val c = Contenedor(app)
    private val huerta = Huerta("h1", "o1", "El Mirador", "HV-01", "Aguacate", "Hass", null, 12.5, null)

    /** El JPEG que deja la cámara, con su destino en el nombre. */
    private fun jpeg(archivo: File) = archivo.outputStream().use {
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    @Test
    fun alArrancarSeSellanYEntranOSeApartanYLaPersonaLasPone() {
        val visita = c.visitas.crear(huerta, TipoVisita.DIAGNOSTICO, "Ver trips")
        val tomada = FotosDeCamara.nuevo(app, visita, null).also(::jpeg)
        FotosDeCamara.nuevo(app, "visita-que-no-esta", null).also(::jpeg)
        File(FotosDeCamara.dir(app), "ajeno.jpg").also(::jpeg)

        FotosDeCamara.recuperar(c, app, System.currentTimeMillis() + 1_000)
        // Ningún JPEG queda en claro; la de su visita entró con su origen y la otra se apartó.
        assertEquals(emptyList<String>(), FotosDeCamara.dir(app).list()!!.toList())
        val entro = c.base.fotoQueries.deVisita(visita).executeAsList().single()
        assertEquals(FotosDeCamara.origenDe(tomada), entro.origen)
        assertEquals(emptyList<String>(), c.archivosFotos.listar("sellada__"))
        val huerfana = FotosDeCamara.huerfanas(c, USUARIO).single()
        assertEquals("Su visita ya no está en este teléfono.", huerfana.motivo)

        // De org desconocida sólo entra a una visita si la persona lo confirma.
        val sinConfirmar = FotosDeCamara.adjuntarHuerfana(c, huerfana.nombre, visita, USUARIO, confirmado = false)
        assertTrue(sinConfirmar is FotosDeCamara.ResultadoAdjuntar.NoEntro)
        assertEquals(
            FotosDeCamara.ResultadoAdjuntar.Entro,
            FotosDeCamara.adjuntarHuerfana(c, huerfana.nombre, visita, USUARIO, confirmado = true),
        )
        assertEquals(2, c.base.fotoQueries.deVisita(visita).executeAsList().size)
        assertEquals(emptyList<String>(), c.archivosFotos.listar(FotosDeCamara.PREFIJO_HUERFANA))
    }

    private companion object {
        const val USUARIO = "0190a1b2-0000-7000-8000-00000000a001"
    }
}
