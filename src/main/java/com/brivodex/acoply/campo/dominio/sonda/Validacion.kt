package com.brivodex.acoply.campo.dominio.sonda

import kotlin.time.Instant

/** ISO-8601 en UTC con exactamente tres decimales de segundo (se rellenan o recortan). */
fun isoConMilisegundos(ms: Long): String {
    val sinZ = Instant.fromEpochMilliseconds(ms).toString().removeSuffix("Z")
    // The fraction dot is searched only after 'T'. For example, "…T10:00:00.5" becomes
    // "…T10:00:00.500Z", and no fraction gives ".000Z".
    val punto = sinZ.indexOf('.', sinZ.indexOf('T'))
    return if (punto < 0) {
        "$sinZ.000Z"
    } else {
        "${sinZ.substring(0, punto)}.${sinZ.substring(punto + 1).padEnd(3, '0').take(3)}Z"
    }
}
