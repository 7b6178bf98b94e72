package com.brivodex.acoply.campo.drenado

/**
 * Estado observable del conteo/drenado.
 */
data class EstadoDrenado(
    val pendientes: EstadoPendientes = EstadoPendientes.SinComprobar,
    val pagina: PaginaDrenado = PaginaDrenado.CARGANDO,
    /** Se pidió la subida y hubo red. */
    val subiendo: Boolean = false,
    /** La última subida pedida no tuvo red. */
    val sinRed: Boolean = false,
    val hecho: Boolean = false,
    /** La pantalla del drenado se muestra. */
    val visible: Boolean = false,
    /** «Otro momento»: el drenado quedó pospuesto sin terminar. */
    val pospuesto: Boolean = false,
    /**
     * Último conteo conocido. Null = nunca se supo.
     */
    val ultimoConocido: Int? = null,
)
