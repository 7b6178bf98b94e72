@file:JvmName("ControlDrenadoKt")

package com.brivodex.acoply.campo.drenado

import android.content.Context
import java.io.File

/**
 * ¿Hay en este teléfono almacenamiento de WebView? Se reconoce por una
 * carpeta `app_webview…` dentro del directorio de datos de la app.
 */
fun hayAlmacenamientoDeWebView(contexto: Context): Boolean = hayAlmacenamientoDeWebView(File(contexto.applicationInfo.dataDir))

/**
 * `listFiles()` returns null if the directory is missing or unreadable. That case counts as no
 * storage.
 */
fun hayAlmacenamientoDeWebView(dirDatos: File): Boolean =
    dirDatos.listFiles().orEmpty().any { dir -> dir.isDirectory && dir.name.startsWith("app_webview") }

/**
 * Aviso para no tomar una visita mientras el drenado no terminó.
 * Null = no avisar.
 */
fun motivoParaNoTomar(drenado: EstadoDrenado): String? {
    // Null once the drain is done, so visits are no longer blocked.
    if (drenado.hecho) return null
    return "Antes de tomar una visita, sube lo que guardó la versión anterior de Acoply " +
        "en este teléfono («Subirlas ahora»): puede traer el avance de esta misma visita."
}
