package com.brivodex.acoply.campo.util

import kotlin.time.Instant

/**
 * Fuente de "ahora" inyectable.
 */
interface Reloj {
    fun ahora(): Instant
}
