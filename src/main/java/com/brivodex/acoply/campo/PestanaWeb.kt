package com.brivodex.acoply.campo

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.brivodex.acoply.R

/**
 * Abre una URL en una pestaña personalizada del navegador, con los colores de la app.
 */
internal object PestanaWeb {
  fun abrir(
    contexto: Context,
    url: String,
  ) {
    val esquema =
      CustomTabColorSchemeParams.Builder()
        .setToolbarColor(contexto.getColor(R.color.neo_surface))
        .setNavigationBarColor(contexto.getColor(R.color.neo_window_background))
        .build()
    val pestana =
      CustomTabsIntent.Builder()
        .setShowTitle(true)
        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
        .setDefaultColorSchemeParams(esquema)
        .build()
    try {
      // Uri.parse does not validate url, and launching throws ActivityNotFoundException when no
      // app can open it.
      pestana.launchUrl(contexto, Uri.parse(url))
    } catch (e: ActivityNotFoundException) {
      // Sin navegador no hay salida; ni reventar ni tragarse el gesto en silencio.
      Toast.makeText(
        contexto,
        "No hay un navegador en este teléfono para abrir esa página.",
        Toast.LENGTH_LONG,
      ).show()
    }
  }
}
