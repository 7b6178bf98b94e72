package com.brivodex.acoply.campo.drenado

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.brivodex.acoply.Origenes

/**
 * El `WebView` del drenado: carga la página de inicio y desde ella cuenta y
 * sube los pendientes.
 *
 * Encapsula:
 * - qué se puede navegar dentro y qué se abre fuera ([Origenes]);
 * - el canal nativo `AcoplyPendientes`, registrado una sola vez, verificando
 *   el origen de cada informe;
 * - la pregunta: se cuenta después de que una página propia termina de cargar.
 */
class NavegadorDrenado(
    contexto: Context,
    private val control: ControlDrenado,
    marcaUa: String,
    private var abrirFuera: (String) -> Unit,
    /** Respuestas fijas para las pruebas; `null` deja ir todo a la red. */
    private val paginasDePrueba: ((String) -> WebResourceResponse?)? = null,
    /** Se invoca cuando el `WebView` pierde el renderizador, después de destruirlo. */
    private val alPerderRenderizador: () -> Unit = {},
) {
    /** Permite cambiar el `Context` base sin recrear el `WebView`. */
    private val envoltura = MutableContextWrapper(contexto)
    // Built on the wrapper, not on the given Context, so reasignar and desprender can swap the
    // base Context under a live WebView.
    val vista: WebView = WebView(envoltura)

    private val principal = Handler(Looper.getMainLooper())
    private val conCanal = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    private var origenConfiable = false
    private var paginaConError = false
    private var destruido = false

    init {
        val cfg = vista.settings
        cfg.javaScriptEnabled = true
        cfg.domStorageEnabled = true
        cfg.allowFileAccess = false
        cfg.allowContentAccess = false
        // Marca propia al final del user agent.
        cfg.userAgentString = "${cfg.userAgentString} $marcaUa"
        vista.webViewClient = Cliente()
        instalarCanal()
        vista.loadUrl(URL_INICIO)
    }

    /** Cambia el `Context` envuelto y el destino de los enlaces externos. */
    fun reasignar(contexto: Context, abrirFuera: (String) -> Unit) {
        envoltura.baseContext = contexto
        this.abrirFuera = abrirFuera
    }

    /** Quita la vista de su contenedor y la deja atada al `Context` de la app. */
    fun desprender(contextoDeLaApp: Context) {
        (vista.parent as? ViewGroup)?.removeView(vista)
        envoltura.baseContext = contextoDeLaApp
    }

    /** Pide a la página un conteo de pendientes para una ronda nueva. */
    fun contar() {
        // Returns without requesting a round while destroyed, off an own origin, or after a failed
        // main-frame load. onPageFinished calls this again after the next own page.
        if (destruido || !origenConfiable || paginaConError) return
        if (!conCanal) {
            control.alNoPoderContar("sin_canal")
            return
        }
        // Each call opens a new round and schedules its own 15 s expiry. The expiry reads
        // origenConfiable when it fires, not when it was scheduled.
        val ronda = control.pedirConteo()
        vista.evaluateJavascript(ColasSinSubir.scriptDeConteo(ronda)) { retorno ->
            // La página no tiene el canal disponible.
            if (retorno == "\"sin_canal\"") {
                control.alNoPoderContar("sin_canal")
            }
        }
        // Si el informe no llega a tiempo, el control da la ronda por vencida.
        principal.postDelayed({ control.vencioRonda(ronda, origenConfiable) }, ColasSinSubir.PLAZO_INFORME_MS)
    }

    /** Ejecuta lo que el control decida ante un pedido de subir ya. */
    fun subirAhora() = ejecutar(control.subirAhora())

    fun destruir() {
        if (destruido) return
        destruido = true
        // Drops pending expiries, the confirm and the upload deadline, so none of them runs
        // against a destroyed view.
        principal.removeCallbacksAndMessages(null)
        // Quitar el canal antes de destruir el `WebView`.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.removeWebMessageListener(vista, ColasSinSubir.CANAL)
        }
        (vista.parent as? ViewGroup)?.removeView(vista)
        vista.stopLoading()
        vista.destroy()
    }

    private fun ejecutar(a: AccionDrenado) {
        when (a) {
            AccionDrenado.Nada -> Unit
            AccionDrenado.Subir -> sincronizar()
            is AccionDrenado.AbrirTareas -> vista.loadUrl(
                "${URL_INICIO}tareas/${Uri.encode(a.token)}",
            )
            is AccionDrenado.Confirmar -> if (!confirmacionProgramada) {
                // At most one confirm is pending. Further Confirmar actions are ignored, along
                // with their enMs, until it runs and clears the flag.
                confirmacionProgramada = true
                principal.postDelayed(confirmar, a.enMs)
            }
        }
    }

    private var confirmacionProgramada = false
    private val confirmar = Runnable {
        confirmacionProgramada = false
        contar()
    }

    private fun sincronizar() {
        // Sin una página propia sana no hay con qué subir: se vuelve al inicio.
        if (!origenConfiable || paginaConError) {
            vista.loadUrl(URL_INICIO)
            return
        }
        vista.evaluateJavascript(ColasSinSubir.scriptDeSincronizar()) { json ->
            val retorno = json.trim('"')
            control.alPedirSubida(retorno)
            // Plazo de seguridad: si la subida no cierra la ronda, se vuelve a contar.
            principal.removeCallbacks(finDeSubida)
            // Sin red la subida no empieza: se cuenta otra vez enseguida.
            if (retorno == "sin_red") contar() else principal.postDelayed(finDeSubida, PLAZO_SUBIDA_MS)
        }
    }

    // Runs PLAZO_SUBIDA_MS (20 s) after the last upload request, unless a finished cycle or a
    // sin_red answer removes or skips it first.
    private val finDeSubida = Runnable {
        control.alTerminarPlazoDeSubida()
        contar()
    }

    private fun recibir(json: String) {
        if (destruido) return
        val a = control.alRecibirInforme(json)
        // Read after alRecibirInforme, so it reflects the report just applied.
        val p = control.estado.value.pendientes
        // En el log, el tercer campo del conteo va vacío.
        Log.d(TAG, "informe: ${if (p is EstadoPendientes.Contado) p.copy(tokenTareas = null) else p}")
        // Con el ciclo hecho ya no hace falta el plazo de subida.
        if (control.estado.value.hecho) principal.removeCallbacks(finDeSubida)
        ejecutar(a)
    }

    private fun instalarCanal() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.w(TAG, "WebView sin WEB_MESSAGE_LISTENER: no se podrá contar")
            return
        }
        // The origin set limits which pages see AcoplyPendientes. aceptarMensaje checks origin and
        // frame again, and non-string messages reach it as null.
        WebViewCompat.addWebMessageListener(vista, ColasSinSubir.CANAL, setOf(ColasSinSubir.ORIGEN_DEL_INFORME)) { _, message, sourceOrigin, isMainFrame, _ ->
            // Solo se acepta el informe que pasa el control de origen y de frame.
            val json = if (message.type == WebMessageCompat.TYPE_STRING) message.data else null
            val informe = ColasSinSubir.aceptarMensaje(
                sourceOrigin.toString(),
                isMainFrame,
                json,
            )
            if (informe == null) {
                Log.w(TAG, "informe ignorado: origen=$sourceOrigin principal=$isMainFrame")
                return@addWebMessageListener
            }
            recibir(informe)
        }
    }

    private inner class Cliente : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            // Returning false lets the WebView load the URL itself. Returning true cancels the
            // load and hands the URL to the current abrirFuera.
            if (puedeNavegar(request.url)) return false
            abrirFuera(request.url.toString())
            return true
        }

        /**
         * A null answer lets the request go to the network. That happens when paginasDePrueba is
         * null or returns null.
         */
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? = paginasDePrueba?.invoke(request.url.toString())

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            val uri = url?.let { Uri.parse(it) }
            // Trust and the error flag are recomputed at each page start, so the previous page's
            // values do not carry over.
            origenConfiable = uri != null && esDeAcoply(uri)
            paginaConError = false
            control.alEmpezarPagina(paginaDe(uri))
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Subresource failures leave the page usable. Only a main-frame failure blocks
            // counting and uploading.
            if (!request.isForMainFrame) {
                super.onReceivedError(view, request, error)
                return
            }
            paginaConError = true
            control.alFallarPagina()
            super.onReceivedError(view, request, error)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Counting waits until an own page finishes, so the script runs against the loaded
            // document.
            if (url != null && esDeAcoply(Uri.parse(url))) contar()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // La vista ya no sirve: se destruye y se avisa para que se rehaga.
            Log.w(TAG, "el renderizador del WebView se perdió (fallo=${detail.didCrash()})")
            if (!destruido) {
                paginaConError = true
                control.alFallarPagina()
                destruir()
                alPerderRenderizador()
            }
            // Returning true tells WebView the loss is handled. Returning false would let the
            // renderer loss end the app process.
            return true
        }

        override fun doUpdateVisitedHistory(
            view: WebView,
            url: String?,
            isReload: Boolean,
        ) {
            // Las navegaciones dentro de la página también actualizan el origen.
            val uri = url?.let { Uri.parse(it) }
            origenConfiable = uri != null && esDeAcoply(uri)
            super.doUpdateVisitedHistory(view, url, isReload)
        }
    }

    companion object {
        const val URL_INICIO = "${ColasSinSubir.ORIGEN_DEL_INFORME}/"
        private const val PLAZO_SUBIDA_MS = 20_000L
        private const val TAG = "AcoplyDrenado"

        internal fun esDeAcoply(url: Uri) = Origenes.esDeAcoply(url.scheme, url.host)

        internal fun puedeNavegar(url: Uri) = Origenes.puedeNavegar(url.scheme, url.host)

        /** La página donde el navegador aterrizó, ya clasificada por orígenes. */
        internal fun paginaDe(url: Uri?) =
            paginaDe(url?.scheme, url?.host)

        /** Clasifica la página por esquema y host. */
        internal fun paginaDe(esquema: String?, host: String?) = when {
            // Own origins are checked first, so a host accepted by both rules is ACOPLY. ERROR is
            // never produced here.
            Origenes.esDeAcoply(esquema, host) -> PaginaDrenado.ACOPLY
            Origenes.puedeNavegar(esquema, host) -> PaginaDrenado.IDENTIDAD
            else -> PaginaDrenado.CARGANDO
        }
    }
}
