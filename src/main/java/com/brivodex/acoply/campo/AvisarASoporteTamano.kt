package com.brivodex.acoply.campo

// Tamano de lo guardado para el aviso; si no se puede leer, el tamano queda en 0.
internal class AvisarASoporteTamano(private val model: CampoViewModel) {
  /**
   * Any failure, cancellation included, yields (0L, 0) instead of throwing.
   */
  suspend operator fun invoke(): Pair<Long, Int> = runCatching { model.c.tamanoDeLoGuardado() }.getOrElse { Pair(0L, 0) }
}
