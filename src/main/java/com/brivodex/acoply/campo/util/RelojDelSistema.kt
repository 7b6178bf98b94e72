package com.brivodex.acoply.campo.util

import kotlin.time.Clock
import kotlin.time.Instant

/** El reloj real de la app. */
object RelojDelSistema : Reloj {
    override fun ahora(): Instant = Clock.System.now()
}
