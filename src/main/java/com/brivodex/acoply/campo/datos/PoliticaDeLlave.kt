package com.brivodex.acoply.campo.datos

// === Política de la llave de la base local ===
//
// Qué hace el celular según lo que el cofre entregue y si la base ya tiene
// datos:
//
// - Sin datos y sin llave → primera vez: se crea una llave nueva.
// - Hay llave con la forma esperada → se usa.
// - Hay datos pero NO hay llave → NO se crea una llave nueva. Se para.
// - El cofre dio error → se para. Nunca se crea una llave nueva aquí.
//
// Esta función solo decide: no crea llaves, no toca archivos.

private val LLAVE_HEX = Regex("^[0-9a-f]{64}$")

/**
 * Decidir qué hacer con la llave de la base local.
 *
 * @param lectura lo que el cofre devolvió al preguntar.
 * @param hayDatos si la base ya tiene datos guardados.
 */
fun decidirLlave(lectura: LecturaCifrada, hayDatos: Boolean): DecisionDeLlave = when (lectura) {
    is LecturaCifrada.Valor ->
        if (lectura.texto.matches(LLAVE_HEX))
            // Only exactly 64 lowercase hex characters pass. Uppercase or surrounding whitespace
            // leads to NoAbrir.
            DecisionDeLlave.Usar(lectura.texto)
        else
            // Hay algo guardado pero no parece una llave: se para.
            DecisionDeLlave.NoAbrir(
                "la llave guardada no tiene la forma esperada",
            )

    is LecturaCifrada.Ausente ->
        if (hayDatos)
            // Hay datos pero ninguna llave: no se puede abrir.
            DecisionDeLlave.NoAbrir("hay datos guardados pero no hay llave")
        else
            // Primera vez.
            DecisionDeLlave.Crear

    is LecturaCifrada.Ilegible ->
        // El cofre no entregó la llave. Nunca crear una nueva aquí.
        DecisionDeLlave.NoAbrir(
            nombreDe(lectura.causa),
            lectura.causa,
        )
}

/**
 * Leer la llave del cofre con varias oportunidades, separadas por una espera
 * que crece con cada intento. No duerme sola: la espera se inyecta. Solo se
 * reintenta mientras la lectura sea [LecturaCifrada.Ilegible].
 *
 * @param leer el tiro suelto contra el cofre.
 * @param dormir la espera (en milisegundos) entre un tiro y el otro.
 * @param intentos cuántos tiros se le hacen al cofre.
 */
fun leerConReintentos(
    intentos: Int = 3,
    esperaMs: Long = 250,
    dormir: (Long) -> Unit,
    leer: () -> LecturaCifrada,
): LecturaCifrada {
    // At least one read always happens. Zero or negative throws IllegalArgumentException.
    require(intentos >= 1)
    var lectura = leer()
    var i = 1
    // Only an Ilegible reading is retried. Valor or Ausente ends the loop at once, and `leer` runs
    // at most `intentos` times.
    while (lectura is LecturaCifrada.Ilegible && i < intentos) {
        // The wait grows linearly, not exponentially. With the defaults it sleeps 250 ms and then
        // 500 ms, so three reads wait 750 ms in total.
        dormir(esperaMs * i)
        lectura = leer()
        i += 1
    }
    // After the last try this may still be Ilegible, and the caller must handle it.
    return lectura
}

/** Nombre simple de la clase de la excepción, o "Throwable" si no lo tiene. */
private fun nombreDe(e: Throwable): String = e::class.simpleName ?: "Throwable"
