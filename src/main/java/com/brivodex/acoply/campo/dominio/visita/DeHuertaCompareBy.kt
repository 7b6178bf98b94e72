/*
 * Orders visit summaries only by the rank RepositorioVisitas.orden gives each situacion, lower
 * ranks first; equal ranks compare as ties.
 */
package com.brivodex.acoply.campo.dominio.visita

internal class DeHuertaCompareBy(
    private val visitas: RepositorioVisitas,
) : Comparator<ResumenVisita> {
    override fun compare(
        a: ResumenVisita,
        b: ResumenVisita,
    ): Int =
        compareValues(
            visitas.orden(a.situacion),
            visitas.orden(b.situacion),
        )
}
