package com.brivodex.acoply.campo.drenado

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

/**
 * Motor real del borrado de almacenamiento web: vacía `WebStorage` y la
 * cache del WebView, y borra las cookies, todo en el hilo principal. Los
 * fallos se registran con un aviso y no se relanzan.
 */
class LimpiezaWebAndroid(contexto: Context) : LimpiezaWeb {

    /**
     * The application context keeps this object from holding on to an Activity.
     */
    private val app = contexto.applicationContext
    /**
     * WebView and its storage APIs must be used on the main thread, so all work is posted there.
     */
    private val principal = Handler(Looper.getMainLooper())

    override fun limpiar(alTerminar: () -> Unit) {
        // Because the work is posted, limpiar returns before any data is cleared.
        principal.post {
            try {
                WebStorage.getInstance().deleteAllData()
                // clearCache() actúa sobre la cache de la aplicación: una
                // instancia transitoria del WebView basta para vaciarla, sin
                // depender de la que viva en la pantalla
                val web = WebView(app)
                web.clearCache(true)
                web.destroy()
                // Tras borrar las cookies se vuelcan a disco y solo entonces
                // se avisa de que se ha terminado
                val cookies = CookieManager.getInstance()
                cookies.removeAllCookies {
                    cookies.flush()
                    alTerminar()
                }
            } catch (e: Exception) {
                // If an exception is thrown here, alTerminar is never called.
                Log.w(
                    "AcoplyDrenado",
                    "No se pudo limpiar el almacenamiento web: ${e.javaClass.simpleName}",
                )
            }
        }
    }
}
