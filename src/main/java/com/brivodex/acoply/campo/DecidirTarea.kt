package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.dominio.AccionDeCampo
import com.brivodex.acoply.campo.dominio.Decision
import com.brivodex.acoply.campo.dominio.TareaVista

/** Decisión de permisos para actuar sobre la tarea en su organización y huerta. */
fun decidirTarea(model: CampoViewModel, vista: TareaVista): Decision =
    model.c.permisos.decidir(vista.tarea.orgId, AccionDeCampo.TAREA, vista.tarea.huertaId)
