package com.brivodex.acoply.campo.ui.visita

import android.content.Context
import android.content.pm.PackageManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Permisos del sistema que hacen falta para una acción; basta con que uno
 *  de ellos esté concedido. */
class Permiso(private val contexto: Context, val permisos: Array<String>) {

    internal var alConceder: (() -> Unit)? = null

    internal var explicando by mutableStateOf(false)
    internal var mandarAAjustes by mutableStateOf(false)

    fun concedido(): Boolean =
        permisos.any {
            // One granted permission is enough. An empty array is never granted.
            contexto.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    /** Hay permiso, se hace. Si no, se guarda la acción y se pasa a explicar por qué. */
    fun usar(accion: () -> Unit) {
        if (concedido()) {
            accion()
        } else {
            // Only the latest pending action is kept, and a later call replaces it.
            alConceder = accion
            explicando = true
        }
    }
}
