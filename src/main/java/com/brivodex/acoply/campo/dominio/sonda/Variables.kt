package com.brivodex.acoply.campo.dominio.sonda

/**
 * Variables que reporta la sonda (THE01888) o que se capturan a mano.
 *
 * [clave] es la llave de `values` en el evento `lectura.registrar`, la `variable` de las filas de
 * calibración y umbrales, y la llave de los campos de la captura manual. [minDuro]..[maxDuro] es
 * lo físicamente posible (fuera → el campo se descarta); [plausible] el rango habitual en campo
 * (fuera → observación), null si no hay uno. El orden de las entradas es el de las pantallas y
 * las alertas.
 */
enum class VariableSonda(
    val clave: String,
    val etiqueta: String,
    val unidad: String,
    val decimales: Int,
    val minDuro: Double,
    val maxDuro: Double,
    val plausible: Pair<Double, Double>?,
) {
    PH("ph", "pH", "", 1, 0.0, 14.0, 4.0 to 9.0),
    HUMEDAD("humedad", "Humedad", "%", 1, 0.0, 100.0, 5.0 to 60.0),
    TEMPERATURA("temperatura", "Temperatura", "°C", 1, -40.0, 80.0, 5.0 to 40.0),
    CONDUCTIVIDAD("conductividad", "Conductividad", "µS/cm", 0, 0.0, Double.POSITIVE_INFINITY, 0.0 to 4000.0),
    NITROGENO("nitrogeno", "Nitrógeno (N)", "mg/kg", 0, 0.0, Double.POSITIVE_INFINITY, null),
    FOSFORO("fosforo", "Fósforo (P)", "mg/kg", 0, 0.0, Double.POSITIVE_INFINITY, null),
    POTASIO("potasio", "Potasio (K)", "mg/kg", 0, 0.0, Double.POSITIVE_INFINITY, null);

    companion object {
        /** La variable de esa clave; null si no es de la sonda. */
        fun de(clave: String): VariableSonda? = entries.firstOrNull { it.clave == clave }
    }
}
