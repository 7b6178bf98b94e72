package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sync.CapturasNoEntregadas

/**
 * Devuelve la captura no entregada y, después, libera los archivos de fotos sin dueño.
 * Un fallo de esa limpieza se ignora; se devuelve el resultado de la devolución.
 */
fun devolverNoEntregadaR(model: CampoViewModel, u: String, grupo: String): Result<CapturasNoEntregadas.Resultado> {
    val capturado = model.runCatching {
        c.noEntregadas.devolver(u, grupo)
    }
    // Runs even when the return failed; a cleanup exception is dropped, so the return's outcome is
    // kept.
    model.runCatching {
        c.fotos.liberarArchivosSinDueno()
    }
    return capturado
}
