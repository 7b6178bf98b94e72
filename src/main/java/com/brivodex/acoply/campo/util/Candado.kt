package com.brivodex.acoply.campo.util

/**
 * Sección crítica sobre el monitor de este objeto; el mismo hilo puede
 * reentrar sin bloquearse.
 */
class Candado {

    fun <T> conCandado(bloque: () -> T): T = synchronized(this) { bloque() }
}
