package com.brivodex.acoply.campo.drenado

/**
 * The number of zero readings needed in a row before the queue counts as empty.
 */
private const val CEROS_PARA_VACIA = 2

/** Separación mínima entre dos ceros para que cuenten como lecturas distintas. */
private const val INTERVALO_MIN_MS = 1_000L

/**
 * Cuándo la cola del campo "ya no queda nada", según el [EstadoPendientes].
 *
 * Un solo cero no basta: hacen falta dos seguidos, con al menos un segundo
 * entre ellos.
 */
class PuertaDelDrenado {
    var cerosSeguidos: Int = 0
        private set

    private var ultimoCeroEn: Long = 0L

    /**
     * Anota un estado. Uno que no es cero rompe la racha. Un cero solo suma si
     * responde a una ronda; y un segundo cero en menos de [INTERVALO_MIN_MS]
     * se descarta.
     */
    fun registrar(estado: EstadoPendientes, respondeARonda: Boolean, ahoraMs: Long) {
        if (!ColasSinSubir.esCero(estado)) {
            cerosSeguidos = 0
            return
        }
        // A zero that answers no round neither adds to the streak nor breaks it.
        if (!respondeARonda) return
        // The first zero always counts. Discarded zeros do not move ultimoCeroEn: zeros at 0, 400
        // and 1200 ms give streaks of 1, 1 and 2.
        if (cerosSeguidos == 0 || ahoraMs - ultimoCeroEn >= INTERVALO_MIN_MS) {
            // Capped at CEROS_PARA_VACIA, so a long streak cannot overflow.
            cerosSeguidos = minOf(cerosSeguidos + 1, CEROS_PARA_VACIA)
            ultimoCeroEn = ahoraMs
        }
    }

    /** ¿Es cero y la racha de ceros está completa? */
    fun vacia(estado: EstadoPendientes): Boolean =
        ColasSinSubir.esCero(estado) && cerosSeguidos >= CEROS_PARA_VACIA

    /** ¿Es cero pero todavía falta completar la racha? */
    fun faltaConfirmar(estado: EstadoPendientes): Boolean =
        ColasSinSubir.esCero(estado) && cerosSeguidos < CEROS_PARA_VACIA
}
