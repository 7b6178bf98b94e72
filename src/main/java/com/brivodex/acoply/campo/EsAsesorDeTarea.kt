package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.dominio.TareaVista

/** Si hay permiso en la organización de la tarea y es de asesor en su huerta. */
fun esAsesorDeTarea(model: CampoViewModel, vista: TareaVista): Boolean =
    model.c.permisos.en(vista.tarea.orgId)?.esAsesorEn(vista.tarea.huertaId) == true
