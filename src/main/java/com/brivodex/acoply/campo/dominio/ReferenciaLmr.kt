package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.util.normalizarNombre

/**
 * Referencia de límites máximos de residuos (LMR): por ingrediente activo se muestra, por cada mercado de destino,
 * el LMR de referencia del catálogo. Lo desconocido nunca se presenta como permitido: es [EstadoLmr.SIN_DATO].
 */
object ReferenciaLmr {

    /** Mensaje cuando el catálogo no tiene LMR de referencia. */
    internal const val MENSAJE_SIN_DATO =
        "Sin LMR de referencia en el catálogo: verifica el LMR vigente del país destino en la fuente oficial."

    /**
     * Por cada ingrediente se emite UNA alerta por mercado, en el orden de [mercados]. Ingredientes
     * en blanco se ignoran. Si un ingrediente mapea a varios renglones del catálogo para el mismo mercado, gana el
     * primero (orden del catálogo).
     */
    fun alertas(
        ingredientes: List<String>,
        mercados: List<Mercado>,
        catalogo: List<IngredienteReferencia>,
        lmr: List<LmrReferencia>,
    ): List<AlertaLmr> = ingredientes
        .filter { it.isNotBlank() }
        .flatMap { ingrediente ->
            val clave = normalizarNombre(ingrediente)
            // The first catalog entry whose normalized name matches wins; with no match item stays
            // null and every market falls through to SIN_DATO.
            val item = catalogo.firstOrNull { normalizarNombre(it.ingredienteActivo) == clave }
            // One alert per market, in the given order, even for ingredients unknown to the
            // catalog.
            mercados.map { mercado ->
                val limite = item?.let { ig -> lmr.firstOrNull { it.ingredienteId == ig.id && it.mercadoId == mercado.id } }
                // A non-null limite implies a non-null item, so item.nota needs no null check
                // here.
                if (limite != null) {
                    AlertaLmr(
                        ingrediente = ingrediente,
                        mercadoCodigo = mercado.codigo,
                        mercadoEtiqueta = mercado.etiqueta,
                        estado = EstadoLmr.REFERENCIA,
                        valorMgKg = limite.valorMgKg,
                        nota = item.nota,
                        mensaje = "LMR de referencia: ${formatoNumero(limite.valorMgKg)} mg/kg" +
                            (limite.fuente?.let { " ($it)" } ?: "") +
                            ". Verifica el valor vigente del país destino antes de embarcar.",
                    )
                } else {
                    // Reached both for an ingredient missing from the catalog and for a known
                    // ingredient with no limit for this market; in the latter case its nota is
                    // still shown.
                    AlertaLmr(
                        ingrediente = ingrediente,
                        mercadoCodigo = mercado.codigo,
                        mercadoEtiqueta = mercado.etiqueta,
                        estado = EstadoLmr.SIN_DATO,
                        valorMgKg = null,
                        nota = item?.nota,
                        mensaje = MENSAJE_SIN_DATO,
                    )
                }
            }
        }

    /** "2" en vez de "2.0" para valores enteros. */
    internal fun formatoNumero(v: Double): String =
        if (v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString()
}
