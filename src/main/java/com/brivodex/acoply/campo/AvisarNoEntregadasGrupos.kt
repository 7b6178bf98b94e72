package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.sync.CapturasNoEntregadas

// Lee los grupos de capturas no entregadas del usuario para el aviso.
internal class AvisarNoEntregadasGrupos(private val model: CampoViewModel, private val u: String) {
  /**
   * There is no runCatching here, so any failure reaches the caller.
   */
  suspend operator fun invoke(): List<CapturasNoEntregadas.Grupo> = model.c.noEntregadas.grupos(u)
}
