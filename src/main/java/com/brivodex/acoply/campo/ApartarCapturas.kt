package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sync.CapturasNoEntregadas

// Aparta las capturas no entregadas del usuario; un fallo se devuelve como Result fallido.
internal class ApartarCapturas(private val model: CampoViewModel, private val u: String, private val clientUuid: String) {
  /**
   * runCatching also catches CancellationException, so cancellation shows up here as a failed
   * Result.
   */
  suspend operator fun invoke(): Result<CapturasNoEntregadas.Resultado> = runCatching { model.c.noEntregadas.apartar(u, clientUuid) }
}
