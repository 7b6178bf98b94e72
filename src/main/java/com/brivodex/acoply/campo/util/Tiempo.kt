package com.brivodex.acoply.campo.util

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/** Zona fija para el día de calendario en campo. */
val ZONA_MEXICO: TimeZone = TimeZone.of("America/Mexico_City")

/** ¿Qué día de calendario es ahora en México? Usa el reloj inyectable. */
fun hoyEnMexico(reloj: Reloj): LocalDate =
    reloj.ahora().toLocalDateTime(ZONA_MEXICO).date

/** Instante en formato ISO-8601. */
fun Instant.iso(): String = toString()

@JvmName("isoDe")
fun iso(instante: Instant): String = instante.iso()
