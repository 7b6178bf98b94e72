package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.dominio.NuevaLabor
import com.brivodex.acoply.campo.dominio.ResultadoLabor

// Registra una labor; cualquier excepción queda capturada en el Result.
internal suspend fun CampoViewModel.registrarLaborBloque(
    nueva: NuevaLabor,
    insumosProducto: List<String>,
    ): Result<ResultadoLabor> =
    runCatching { c.registrarLabor.registrar(nueva, insumosProducto) }
