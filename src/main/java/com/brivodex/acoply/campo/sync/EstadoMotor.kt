package com.brivodex.acoply.campo.sync

/** Estado del motor de sincronización. */
data class EstadoMotor(
    val enCurso: Boolean = false,
    val ultimo: ResumenSync? = null,    // resultado de la pasada más reciente
    val ultimoOkEn: String? = null,
)
