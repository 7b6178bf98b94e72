package com.brivodex.acoply.campo.dominio

/**
 * Una captura del outbox para la pantalla Sincronía, sólo con campos planos.
 */
data class CapturaVista(
    val clientUuid: String,
    val kind: String,
    val resumen: String,
    val capturadaEn: String,
    val estado: EstadoCaptura,
    val nota: String?,
    val intentos: Long = 0,
    val motivo: String? = null,
    /** Capturas que esperan detrás de ésta en su cola. */
    val esperanDetras: Int = 0,
    val archivada: Boolean = false,
    val apartable: Boolean = false,
) {
    /**
     * Una captura con motivo `estado_cambio` no se reintenta; con cualquier otro motivo sí.
     */
    val reintentable: Boolean
        get() = motivo != "estado_cambio"
}
