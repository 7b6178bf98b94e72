package com.brivodex.acoply.campo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Cierra la sesión si no quedan pendientes [n] ni archivadas sin
 * entregar; si quedan, pide confirmación con [CierreConPendientes].
 */
internal suspend fun pedirCierreSuspend(uuid: String?, n: Long, model: CampoViewModel) {
    // Without a uuid there are no archived captures to count, so only n decides.
    val archivadas = if (uuid == null) {
        0L
    } else {
        withContext(Dispatchers.IO) { contarArchivadas(model, uuid) }
    }
    // Any positive count asks for confirmation; zero or negative counts mean none.
    if (n <= 0 && archivadas <= 0) model.cerrarSesion()
    else model._ui.update { it.copy(confirmarCierre = CierreConPendientes(n, archivadas)) }
}
