package com.brivodex.acoply.campo

import android.util.Log

import com.brivodex.acoply.campo.sync.ResultadoVuelta

// Encola primero los avances de las visitas del usuario en sesión y luego
// corre la vuelta completa de sincronización.
internal suspend fun CampoViewModel.sincronizarBloque(): ResultadoVuelta {
    // Un fallo al encolar los avances solo se registra; la vuelta corre igual.
    _ui.value.sesion.usuarioId?.let { id ->
        runCatching { c.visitas.guardarAvances(id) }
            .onFailure { Log.w("AcoplyCampo", "No se pudo encolar el avance de las visitas: ${it.javaClass.simpleName}") }
    }
    // Unlike the other blocks, exceptions thrown by correr are not captured here; they propagate
    // to the caller.
    return c.vuelta.correr()
}
