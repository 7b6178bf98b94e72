package com.brivodex.acoply.campo

import android.app.Application
import android.os.SystemClock
import android.webkit.WebResourceResponse
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.pm.PackageInfoCompat
import com.brivodex.acoply.Origenes
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.BaseCifrada
import com.brivodex.acoply.campo.datos.DecisionDeLlave
import com.brivodex.acoply.campo.datos.LoApartado
import com.brivodex.acoply.campo.datos.decidirLlave
import com.brivodex.acoply.campo.datos.leerConReintentos
import com.brivodex.acoply.campo.dominio.CambiarEstadoTarea
import com.brivodex.acoply.campo.dominio.PermisosDeCampo
import com.brivodex.acoply.campo.dominio.RegistrarAplicacion
import com.brivodex.acoply.campo.dominio.RegistrarLabor
import com.brivodex.acoply.campo.dominio.RepositorioAplicaciones
import com.brivodex.acoply.campo.dominio.RepositorioCampo
import com.brivodex.acoply.campo.dominio.RepositorioTareas
import com.brivodex.acoply.campo.dominio.visita.CapturaDeVisitas
import com.brivodex.acoply.campo.dominio.visita.ConciliadorVisitas
import com.brivodex.acoply.campo.dominio.visita.RepositorioVisitas
import com.brivodex.acoply.campo.drenado.ControlDrenado
import com.brivodex.acoply.campo.drenado.LimpiezaWebAndroid
import com.brivodex.acoply.campo.drenado.MarcaDrenadoAndroid
import com.brivodex.acoply.campo.drenado.hayAlmacenamientoDeWebView
import com.brivodex.acoply.campo.fotos.ArchivosFotosCifrados
import com.brivodex.acoply.campo.fotos.CompresorFoto
import com.brivodex.acoply.campo.fotos.FotosDeCamara
import com.brivodex.acoply.campo.fotos.ServidorTusSupabase
import com.brivodex.acoply.campo.fotos.SubidorFotos
import com.brivodex.acoply.campo.red.clienteHttpAndroid
import com.brivodex.acoply.campo.sesion.AlmacenPkceAndroid
import com.brivodex.acoply.campo.sesion.AlmacenSesionAndroid
import com.brivodex.acoply.campo.sesion.AliasDelLlavero
import com.brivodex.acoply.campo.sesion.ClienteGoTrue
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.sesion.Llavero
import com.brivodex.acoply.campo.sesion.PreferenciasCifradas
import com.brivodex.acoply.campo.sesion.RespaldoDispositivoAndroid
import com.brivodex.acoply.campo.sso.CanjeSsoAcoply
import com.brivodex.acoply.campo.sso.FlujoSso
import com.brivodex.acoply.campo.sync.BorradoRemoto
import com.brivodex.acoply.campo.sync.Capturas
import com.brivodex.acoply.campo.sync.CapturasNoEntregadas
import com.brivodex.acoply.campo.sync.ExportarNoEntregadas
import com.brivodex.acoply.campo.sync.IdentidadDispositivo
import com.brivodex.acoply.campo.sync.MotorSync
import com.brivodex.acoply.campo.sync.Reintentos
import com.brivodex.acoply.campo.sync.ServidorSyncPostgrest
import com.brivodex.acoply.campo.sync.VueltaDeCampo
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.RelojDelSistema
import com.brivodex.acoply.campo.util.iso
import com.brivodex.acoply.campo.version.AvisoDeVersion
import com.brivodex.acoply.campo.version.ControlVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.time.Clock
import java.io.File

/**
 * Arma las piezas de la app una sola vez y las entrega: la base cifrada, la
 * sesión, el motor de sincronización, los repositorios y lo apartado. Cada
 * pieza se construye al primer uso; la base se abre en IO desde
 * [CampoViewModel], que antes pasa por [comprobarLlaves].
 */
class Contenedor(private val app: Application) {

    /** Los servidores que nombra [Origenes], o los que indique el ajuste [AJUSTE_SERVIDOR]. */
    val config: ConfigCampo = configDe(System.getProperty(AJUSTE_SERVIDOR))

    // El alcance de lo que vive lo que el proceso: un fallo de un hijo no tira a los demás.
    val alcanceApp = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val reloj = RelojDelSistema

    private val prefs by lazy { PreferenciasCifradas(app, "campo_cifrado", Llavero(AliasDelLlavero.actual(app))) }
    private val http by lazy { clienteHttpAndroid() }
    private val uuid by lazy { GeneradorUuidV7({ reloj.ahora().toEpochMilliseconds() }) }
    private val identidad by lazy { IdentidadDispositivo(base, uuid, config, RespaldoDispositivoAndroid(app)) }

    val base: BaseCampo by lazy { BaseCampo(BaseCifrada.abrir(app, prefs)) }
    val sesion by lazy { GestorSesion(AlmacenSesionAndroid(prefs), ClienteGoTrue(http, config), reloj) }
    internal val capturas by lazy { Capturas(base, uuid, reloj, sesion) }
    val motor by lazy { MotorSync(base, ServidorSyncPostgrest(http, config), sesion, reloj, identidad::sobre) }
    val archivosFotos by lazy { ArchivosFotosCifrados(app, prefs) }
    val compresor by lazy { CompresorFoto() }
    val fotos by lazy { SubidorFotos(base, ServidorTusSupabase(http, config), archivosFotos, sesion, reloj) }
    val vuelta by lazy { VueltaDeCampo(motor, ConciliadorVisitas(base, uuid, reloj), fotos) }
    val repositorio by lazy { RepositorioCampo(base, reloj, Dispatchers.IO) }
    val repoVisitas by lazy { RepositorioVisitas(base, uuid, Dispatchers.IO, identidad::id) { sesion.estado.value.usuarioId } }
    val visitas by lazy { CapturaDeVisitas(base, capturas, uuid, reloj, sesion, archivosFotos) }
    val aplicaciones by lazy { RepositorioAplicaciones(base, Dispatchers.IO) }
    val registrarAplicacion by lazy { RegistrarAplicacion(base, capturas, reloj) }
    val registrarLabor by lazy { RegistrarLabor(capturas) }
    val tareas by lazy { RepositorioTareas(base, Dispatchers.IO) }
    val cambiarEstadoTarea by lazy { CambiarEstadoTarea(capturas) }
    val permisos by lazy { PermisosDeCampo(base) }
    val reintentos by lazy { Reintentos(base, reloj) }
    val noEntregadas by lazy { CapturasNoEntregadas(base, reloj) }
    val borradoRemoto by lazy { BorradoRemoto(base, reloj) }
    internal val sso by lazy {
        FlujoSso(config, AlmacenPkceAndroid(prefs), CanjeSsoAcoply(http, config), sesion, reloj, identidad::id)
    }
    val loApartado by lazy { LoApartado(app) }

    val drenado by lazy {
        ControlDrenado(
            MarcaDrenadoAndroid(app),
            { reloj.ahora().iso() },
            hayAlmacenamientoDeWebView(app),
            limpieza = LimpiezaWebAndroid(app),
        )
    }

    /** Lo que el navegador del drenado agrega a su user agent para que la versión anterior sepa quién la abre. */
    val marcaUserAgent = "AcoplyCampo/${config.versionApp}"

    /** Respuestas fijas para el navegador del drenado; en la app todo va a la red. */
    val paginasDePruebaDelDrenado: ((String) -> WebResourceResponse?)? = null

    val version by lazy {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        val manifiesto = System.getProperty(AJUSTE_SERVIDOR)?.let { "${it.trimEnd('/')}/descargas/acoply.json" }
            ?: AvisoDeVersion.URL_CONSULTA
        ControlVersion(
            app.packageName,
            PackageInfoCompat.getLongVersionCode(info).toInt(),
            { AvisoDeVersion.consultar(manifiesto) },
            SystemClock::elapsedRealtime,
            Clock.System::now,
        )
    }

    /**
     * Decide, sin abrir nada, si las llaves de la base y de las fotos se
     * pueden leer; si no, lanza [LlaveIlegible]. Nunca crea llaves.
     */
    fun comprobarLlaves() {
        val fotosGuardadas = File(app.filesDir, "fotos").list()?.any { !it.endsWith(".tmp") } == true
        for ((clave, que, hayDatos) in listOf(
            Triple(BaseCifrada.CLAVE_FRASE, LlaveIlegible.BASE, app.getDatabasePath(BaseCifrada.NOMBRE).exists()),
            Triple(ArchivosFotosCifrados.CLAVE, LlaveIlegible.FOTOS, fotosGuardadas),
        )) {
            val d = decidirLlave(leerConReintentos(dormir = Thread::sleep) { prefs.lectura(clave) }, hayDatos)
            if (d is DecisionDeLlave.NoAbrir) throw LlaveIlegible(que, d.detalle, d.causa)
        }
    }

    /** Recupera lo apartado bajo un sello anterior que el teléfono puede volver a abrir. */
    fun recuperarLoApartado(): LoApartado.Recuperado = loApartado.recuperar(base, archivosFotos)

    /** Octetos de la base local (con sus compañeros) y cuántas fotos guardadas hay. */
    fun tamanoDeLoGuardado(): Pair<Long, Int> {
        val octetos = (listOf("") + BaseCifrada.COMPANEROS).sumOf { app.getDatabasePath(BaseCifrada.NOMBRE + it).length() }
        return octetos to (File(app.filesDir, "fotos").list()?.count { !it.endsWith(".tmp") } ?: 0)
    }

    /** Las fotos que se apartaron como huérfanas y siguen sin visita. */
    fun fotosApartadasSinVisita(): Int = archivosFotos.listar(FotosDeCamara.PREFIJO_HUERFANA).size

    /**
     * Aparta la base, su llave y las fotos bajo un sello nuevo, y estrena
     * un alias del llavero para lo que venga. Devuelve el sello. Si la base
     * no se pudo apartar no se movió nada; si falla después, lanza
     * [ApartadoAMedias].
     */
    fun apartarLoGuardado(): String {
        val sello = reloj.ahora().toEpochMilliseconds().toString()
        BaseCifrada.apartar(app, prefs, sello)
        try {
            archivosFotos.apartar(sello)
            AliasDelLlavero.estrenar(app, sello)
        } catch (e: Exception) {
            throw ApartadoAMedias(e)
        }
        return sello
    }

    /** Cierra la sesión, olvida el conjunto vinculado y limpia lo exportado. */
    suspend fun cerrarSesion() {
        sesion.cerrar()
        motor.olvidarConjunto()
        ExportarNoEntregadas.limpiar(app)
    }

    companion object {
        /** Ajuste (propiedad del sistema) con la URL base de un servidor de prueba en esta máquina. */
        const val AJUSTE_SERVIDOR = "acoply.servidor"

        /** Sin ajuste, los hosts de [Origenes]; con él, todo va a esa URL. */
        fun configDe(ajuste: String?): ConfigCampo =
            ConfigCampo(
                supabaseUrl = ajuste ?: "https://${Origenes.HOST_CORE_SUPABASE}",
                // La llave pública la trae la compilación; el servidor de prueba no la pide.
                anonKey = if (ajuste == null) "" else "local",
                idpUrl = ajuste ?: "https://${Origenes.HOST_IDENTIDAD}",
                clientId = "acoply-campo",
                redirectUri = "https://${Origenes.HOST_APP}/movil/sso",
                versionApp = "0.2.0 (10)",
            )
    }
}

/** El [Contenedor] de la app, para las pantallas que lo piden. */
@Composable
fun contenedor(): Contenedor = (LocalContext.current.applicationContext as AcoplyCampoApp).contenedor
