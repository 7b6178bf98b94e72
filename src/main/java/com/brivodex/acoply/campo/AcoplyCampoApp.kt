package com.brivodex.acoply.campo

import android.app.Application
import com.brivodex.acoply.campo.fotos.FotosDeCamara
import com.brivodex.acoply.campo.sync.ExportarNoEntregadas
import com.brivodex.acoply.campo.sync.ProgramadorSync
import kotlinx.coroutines.launch

open class AcoplyCampoApp : Application() {
    /**
     * Built on first use, which is the launch in onCreate, before any activity asks for it.
     */
    val contenedor: Contenedor by lazy { Contenedor(this) }

    override fun onCreate() {
        super.onCreate()
        ProgramadorSync.programarPeriodica(this)
        // Momento del arranque de esta corrida, para el rescate de fotos
        val arranque = System.currentTimeMillis()
        // Un fallo al limpiar no tira el arranque
        runCatching { ExportarNoEntregadas.limpiar(this) }
        // Rescata las fotos de cámara pendientes en el alcance de la app
        contenedor.alcanceApp.launch {
            FotosDeCamara.recuperar(contenedor, this@AcoplyCampoApp, arranque)
        }
    }
}
