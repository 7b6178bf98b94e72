package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.dominio.NuevaAplicacion
import com.brivodex.acoply.campo.dominio.ResultadoAplicacion

// Registra una aplicación; cualquier excepción queda capturada en el Result.
internal suspend fun CampoViewModel.registrarAplicacionBloque(
    aplicacion: NuevaAplicacion,
    ): Result<ResultadoAplicacion> =
    runCatching { c.registrarAplicacion.registrar(aplicacion) }
