package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sync.ExportarNoEntregadas

import java.io.File

// Arma el ZIP con las capturas no entregadas del usuario para compartirlo.
internal class CompartirNoEntregadasZip(private val model: CampoViewModel, private val u: String) {
  /**
   * The version label is a fixed literal passed as-is into the export.
   */
  suspend operator fun invoke(): Result<File> = runCatching { ExportarNoEntregadas.zip(model.c, model.app, u, "0.2.0 (10)") }
}
