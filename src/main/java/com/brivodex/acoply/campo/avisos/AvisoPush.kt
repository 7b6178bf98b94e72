package com.brivodex.acoply.campo.avisos

/**
 * El contenido neutral de un aviso push. Guarda SOLO el tipo de aviso y los ids opacos:
 * ni texto, ni nombre de lote/huerta, ni titulares.
 */
sealed interface AvisoPush {

    /** Hay cambios que sincronizar. */
    data object HayCambios : AvisoPush

    /** Una tarea está por vencer. Sin texto: el título real está en la app. */
    data class TareaPorVencer(val orgId: String, val huertaId: String, val tareaId: String)
        : AvisoPush

    /** Alerta de clima de una huerta según una regla. Sin valores: el detalle vive en la app,
        como el de la tarea. */
    data class AlertaClima(val orgId: String, val huertaId: String, val regla: String)
        : AvisoPush
}
