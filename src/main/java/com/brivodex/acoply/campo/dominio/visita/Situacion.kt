package com.brivodex.acoply.campo.dominio.visita

/** Situación de una visita en la lista. */
sealed interface Situacion {
    /** Cerrada en este teléfono; [estado] es su estado local. */
    data class CerradaEnElTelefono(val estado: EstadoLocal) : Situacion

    /** En captura. */
    data object EnCaptura : Situacion

    /** Ya cerrada: queda en el historial. */
    data object Historial : Situacion

    /** Lista y sin tomar: se puede tomar. */
    data object Tomable : Situacion

    /** Tomada por otra persona ([por]) desde [desde]. */
    data class TomadaPorOtro(val por: String?, val desde: String?) : Situacion

    /**
     * Perdida por [motivo]. [tomable]: aun así se puede tomar.
     * [noEntregada]: no se entregó a tiempo.
     */
    data class Perdida(
        val motivo: String,
        val tomable: Boolean = false,
        val noEntregada: Boolean = false,
    ) : Situacion
}
