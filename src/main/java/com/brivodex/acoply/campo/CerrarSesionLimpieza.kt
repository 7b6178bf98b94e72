package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sync.ExportarNoEntregadas

// Cerrar sesion: cierra la sesion, olvida el conjunto vinculado y limpia lo exportado de capturas no
// entregadas. Solo la limpieza se envuelve en Result.
internal class CerrarSesionLimpieza(private val model: CampoViewModel) {
  suspend operator fun invoke(): Result<Unit> {
    // If closing or forgetting throws, the exception escapes and the export cleanup never runs.
    model.c.sesion.cerrar()
    // Olvida con que conjunto vinculamos.
    model.c.motor.olvidarConjunto()
    return runCatching { ExportarNoEntregadas.limpiar(model.app) }
  }
}
