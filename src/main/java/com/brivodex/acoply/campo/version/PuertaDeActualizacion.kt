package com.brivodex.acoply.campo.version

/**
 * La puerta de actualización: decide si hay que sincronizar antes de actualizar.
 */
object PuertaDeActualizacion {

    /**
     * Motivo del bloqueo para mostrar, o null si se puede actualizar.
     */
    fun bloqueo(pendientes: PendientesDelTelefono, drenadoHecho: Boolean): String? = when {
        // Pending items take priority over the drain flag. Update is allowed only with zero
        // pending and the drain done.
        pendientes.total > 0 -> "Sincroniza antes de actualizar: ${pendientes.enPalabras()} sin subir."
        !drenadoHecho -> "Sincroniza antes de actualizar: puede haber capturas de la versión anterior sin subir."
        else -> null
    }
}
