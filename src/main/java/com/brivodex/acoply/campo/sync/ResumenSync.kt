package com.brivodex.acoply.campo.sync

/**
 * Cuenta de una pasada de sincronización: lo que la UI necesita para decidir el letrero y,
 * cuando hay fallo, mostrarlo.
 */
data class ResumenSync(
    val aplicados: Int = 0,
    val duplicados: Int = 0,
    val rechazados: Int = 0,
    /** Filas a las que el servidor no respondió ni con rechazo explícito. */
    val sinRespuesta: Int = 0,
    val paginas: Int = 0,
    val filas: Int = 0,
    val lapidas: Int = 0,
    /** Un fallo del servidor que abortó la pasada; `null` si el servidor respondió. */
    val fallo: FalloSync? = null,
    /** Filas que quedaron fuera del alcance de esta cuadrilla. No bajan [completo]. */
    val bajas: List<BajaDeAlcance> = emptyList(),
    /** Cuántos pendientes propios quedaron reencolados por esta pasada. */
    val reencoladas: Int = 0,
    /** Pendientes que pasaron a solo lectura. */
    val enSoloLectura: Int = 0,
    /** Pendientes que quedaron en espera para reencolarse más tarde. */
    val enEspera: Int = 0
) {
    /** `true` si la pasada no terminó con un fallo del servidor. */
    val completo: Boolean get() = fallo == null
}
