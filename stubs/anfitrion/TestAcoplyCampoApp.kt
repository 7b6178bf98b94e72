// Sustituto del arranque de Android para Robolectric: los proveedores del manifiesto corren antes que la aplicación.
package com.brivodex.acoply.campo

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider

/**
 * Robolectric usa esta clase en lugar de [AcoplyCampoApp] (la busca por su nombre). Android crea
 * los proveedores del manifiesto antes de `Application.onCreate`; Robolectric después, y sin el
 * de androidx.startup WorkManager no estaría listo cuando la app programa su sincronización.
 */
class TestAcoplyCampoApp : AcoplyCampoApp() {
    override fun onCreate() {
        val info = packageManager.getProviderInfo(
            ComponentName(this, InitializationProvider::class.java),
            PackageManager.GET_META_DATA,
        )
        InitializationProvider().attachInfo(this, info)
        super.onCreate()
    }
}
