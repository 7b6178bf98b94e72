/*
 * Adapts GeneradorUuidV7 to a no-argument function; each invoke delegates to nuevo().
 */
package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.util.GeneradorUuidV7

internal class SinHuertaUuidSupplier(private val generador: GeneradorUuidV7) : () -> String {
    override fun invoke(): String = generador.nuevo()
}
