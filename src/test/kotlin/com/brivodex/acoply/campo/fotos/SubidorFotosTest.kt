package com.brivodex.acoply.campo.fotos

import android.app.Application
import com.brivodex.acoply.anfitrion.AlmacenDeLlavesAndroid
import com.brivodex.acoply.campo.ConfigCampo
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.BaseCifrada
import com.brivodex.acoply.campo.red.clienteHttpAndroid
import com.brivodex.acoply.campo.sesion.AlmacenPkceAndroid
import com.brivodex.acoply.campo.sesion.AlmacenSesionAndroid
import com.brivodex.acoply.campo.sesion.ClienteGoTrue
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.sesion.Llavero
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import com.brivodex.acoply.campo.sso.CanjeSsoAcoply
import com.brivodex.acoply.campo.sso.FlujoSso
import com.brivodex.acoply.campo.sso.ResultadoSso
import com.brivodex.acoply.campo.util.RelojDelSistema
import com.brivodex.acoply.servidor.ServidorDePrueba
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** La subida TUS de las fotos contra el servidor de prueba, armada como la arma el Contenedor. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubidorFotosTest {
    private val servidor = ServidorDePrueba.iniciar()
    private val config = ConfigCampo(
        supabaseUrl = servidor.urlBase,
        anonKey = "local",
        idpUrl = servidor.urlBase,
        clientId = "acoply-campo",
        redirectUri = "https://app.cosecha.example/movil/sso",
        versionApp = "0.2.0 (10)",
    )
    private val app = RuntimeEnvironment.getApplication()
    init {
        AlmacenDeLlavesAndroid.instalar()
    }
    private val prefs = PreferenciasCifradas(app, "campo_cifrado", Llavero())
    private val http = clienteHttpAndroid()
    private val base = BaseCampo(BaseCifrada.abrir(app, prefs))
    private val sesion = GestorSesion(AlmacenSesionAndroid(prefs), ClienteGoTrue(http, config), RelojDelSistema)
    private val archivos = ArchivosFotosCifrados(app, prefs)
    private val tus = ServidorTusSupabase(http, config)
    private val subidor = SubidorFotos(base, tus, archivos, sesion, RelojDelSistema, tamTrozo = 8 * 1024)

    @After
    fun detener() = servidor.detener()

    private suspend fun entrar(): String {
        val sso = FlujoSso(config, AlmacenPkceAndroid(prefs), CanjeSsoAcoply(http, config), sesion, RelojDelSistema, { "0190a1b2-0000-7000-8000-00000000d001" })
        val c = URL(sso.urlDeInicio()).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return (sso.completar(c.getHeaderField("Location")) as ResultadoSso.Listo).sesion.usuarioId
    }

    /** Una foto en la cola, con su archivo cifrado; [huella] es la que quedó registrada. */
    private fun foto(usuario: String, id: String, bytes: ByteArray, huella: String = huellaHex(bytes)) {
        base.fotoQueries.insertar(
            id, ORG, VISITA, null, usuario, PoliticaFoto.ruta(VISITA, id, "image/webp"), "$id.webp", "image/webp",
            bytes.size.toLong(), huella, null, null, "2025-06-20T10:00:00Z", null,
        )
        archivos.guardar("$id.webp", bytes)
    }

    private fun fila(id: String) = base.fotoQueries.una(id).executeAsOne()

    @Test
    fun retomaLaSubidaTrasUnCorteYSeCompruebaPorHuella() = runBlocking {
        val usuario = entrar()
        val bytes = ByteArray(20_000) { (it * 31).toByte() }
        foto(usuario, "f1", bytes)
        // Una corrida anterior creó la subida, guardó su URL y mandó 5 000 bytes antes de cortarse.
        val token = sesion.tokenVigente(usuario)
        val objeto = PoliticaFoto.objeto(ORG, fila("f1").ruta)
        val metadatos = buildJsonObject { put("sha256", huellaHex(bytes)) }
        val url = tus.crear(token, ObjetoTus("org-evidence", objeto, "image/webp", 20_000, metadatos))
        base.fotoQueries.guardarUrlTus(url, "f1")
        assertEquals(5_000L, tus.enviar(token, url, 0, bytes.copyOf(5_000)))

        // Ahora la red se corta otra vez a media subida, y sin la org en su alcance Storage ya no
        // deja crear subidas: la foto sólo sale retomando la guardada.
        servidor.cortarSubidaTras = 3_000
        servidor.retirarOrg(ORG)
        assertEquals(1, subidor.subirPendientes().subidas)
        assertEquals("subida" to "tus", fila("f1").let { it.estado to it.subida_confirmada })
        assertTrue(tus.enStorage(token, "org-evidence", objeto)!!.esLaFoto(huellaHex(bytes), 20_000))
    }

    @Test
    fun storageNiegaElAccesoPeroYaTieneLaFotoOElArchivoNoEsElRegistradoYSeLibera() = runBlocking {
        val usuario = entrar()
        val bytes = ByteArray(3_000) { it.toByte() }
        foto(usuario, "f1", bytes)
        assertEquals(1, subidor.subirPendientes().subidas)
        // Una corrida anterior la subió sin llegar a marcarla; ahora Storage niega crearla (403).
        base.fotoQueries.noEstabaSubida("prueba", "2025-06-20T10:00:00Z", "f1")
        servidor.retirarOrg(ORG)
        // Y otra cuyo archivo ya no es el de su huella: se detiene sin ir a Storage.
        foto(usuario, "f2", ByteArray(10), huella = huellaHex(bytes))

        val r = subidor.subirPendientes()
        assertEquals(1 to 1, r.subidas to r.detenidas)
        assertEquals("subida" to "huella", fila("f1").let { it.estado to it.subida_confirmada })
        assertEquals("detenida", fila("f2").estado)
        assertEquals("El archivo de la foto no coincide con su huella.", fila("f2").ultimo_error)

        // Quitada, su archivo se libera una sola vez.
        base.fotoQueries.quitar("f2")
        assertEquals(1, subidor.liberarArchivosSinDueno())
        assertFalse(archivos.existe("f2.webp"))
        assertEquals(0, subidor.liberarArchivosSinDueno())
    }

    private companion object {
        const val ORG = "0190a1b2-0000-7000-8000-0000000000a1"
        const val VISITA = "0190a1b2-0000-7000-8000-000000000701"
    }
}
