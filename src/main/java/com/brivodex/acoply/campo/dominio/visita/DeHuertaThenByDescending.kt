/*
 * Wraps another comparator and breaks its ties by a date string key, newest first.
 */
package com.brivodex.acoply.campo.dominio.visita

internal class DeHuertaThenByDescending(
    private val comparador: Comparator<ResumenVisita>,
) : Comparator<ResumenVisita> {
    override fun compare(
        a: ResumenVisita,
        b: ResumenVisita,
    ): Int {
        val porComparador = comparador.compare(a, b)
        if (porComparador != 0) return porComparador
        // The arguments are swapped to make this order descending.
        return compareValues(claveDe(b), claveDe(a))
    }

    /**
     * Falls back from realizadaEl to local creadaEn to agendadaPara; a visit with none gets an
     * empty key and sorts last.
     */
    private fun claveDe(visita: ResumenVisita): String =
        visita.remota?.realizadaEl
            ?: visita.local?.creadaEn
            ?: visita.remota?.agendadaPara
            ?: ""
}
