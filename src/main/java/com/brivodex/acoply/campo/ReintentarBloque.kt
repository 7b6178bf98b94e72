package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sync.ResultadoReintento

// Reintenta la operación identificada por su clientUuid; cualquier excepción
// queda capturada en el Result.
internal suspend fun CampoViewModel.reintentarBloque(usuarioId: String, clientUuid: String): Result<ResultadoReintento> =
    runCatching { c.reintentos.reintentar(usuarioId, clientUuid) }
