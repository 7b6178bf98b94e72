package com.brivodex.acoply.campo.dominio

import kotlinx.datetime.LocalDate

/**
 * Límites fijos para acotar los datos de una aplicación.
 */
object LimitesAplicacion {
    /** Fecha más antigua aceptada para una aplicación. */
    val FECHA_MINIMA = LocalDate(2000, 1, 1)

    /** PHI máximo aceptado, en días. */
    const val PHI_DIAS_MAXIMO = 365

    /** La velocidad del viento debe ser menor que este valor, en km/h. */
    const val VIENTO_KMH_MENOR_QUE = 118.0

    // Rango aceptado de temperatura, en °C.
    const val TEMP_C_MINIMA = -40.0
    /**
     * Upper end of the accepted temperature range; with TEMP_C_MINIMA it spans 97 °C, from -40.0
     * to 57.0.
     */
    const val TEMP_C_MAXIMA = 57.0

    /** Una humedad relativa no puede exceder 100%. */
    const val HUMEDAD_MAXIMA = 100.0
}
