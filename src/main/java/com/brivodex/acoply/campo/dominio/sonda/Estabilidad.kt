package com.brivodex.acoply.campo.dominio.sonda

import com.brivodex.acoply.campo.util.redondearJs
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Criterio de estabilidad de las lecturas de la sonda al clavarla en el suelo.
 */
object Estabilidad {

    /**
     * Written into both the trace and the note, so readers can tell which criterion produced a
     * record.
     */
    const val CRITERIO_VERSION = 1

    /** Muestras iniciales descartadas desde la primera del ciclo. */
    const val DESCARTE_INICIAL_MS: Long = 5_000
    const val VENTANA_MS: Long = 10_000
    const val MIN_MUESTRAS: Int = 8
    const val MIN_TIEMPO_MS: Long = 20_000
    const val TIMEOUT_MS: Long = 90_000
    const val PERIODO_POLL_MS: Long = 1_000

    /**
     * Variables JUZGADAS por el criterio v1: todas deben estar estables.
     * Una juzgada cuyos valores en la ventana son todos 0 NO cuenta como estable.
     */
    val VARIABLES_JUZGADAS: List<VariableSonda> = listOf(
        VariableSonda.PH,
        VariableSonda.HUMEDAD,
        VariableSonda.TEMPERATURA,
        VariableSonda.CONDUCTIVIDAD,
    )

    /** Monitoreadas y mostradas pero NO bloqueantes. */
    val VARIABLES_SIN_CRITERIO: List<VariableSonda> = listOf(
        VariableSonda.NITROGENO,
        VariableSonda.FOSFORO,
        VariableSonda.POTASIO,
    )

    /** Umbral de rango para considerar estable una variable: absoluto, o relativo a la
     *  mediana de la ventana si este es mayor. */
    data class Umbral(val absoluto: Double, val relativoPct: Double? = null)

    val UMBRAL_ESTABILIDAD: Map<VariableSonda, Umbral> = linkedMapOf(
        VariableSonda.PH to Umbral(absoluto = 0.1),
        VariableSonda.TEMPERATURA to Umbral(absoluto = 0.2),
        VariableSonda.HUMEDAD to Umbral(absoluto = 0.5),
        VariableSonda.CONDUCTIVIDAD to Umbral(absoluto = 10.0, relativoPct = 2.0),
    )

    /** RESOLUCION nativa de la sonda (solo para mostrar el valor seleccionado; el
     *  juicio de estabilidad va sobre el valor CRUDO). */
    val RESOLUCION: Map<VariableSonda, Double> = mapOf(
        VariableSonda.TEMPERATURA to 0.1,
        VariableSonda.HUMEDAD to 0.1,
        VariableSonda.CONDUCTIVIDAD to 1.0,
        VariableSonda.PH to 0.1,
    )

    /**
     * clave strings appear in the trace JSON, so renaming them changes the output format.
     */
    enum class Tendencia(val clave: String) {
        SUBIENDO("subiendo"), BAJANDO("bajando"), ESTABLE("estable"), SIN_DATO("sin-dato")
    }

    enum class Estado(val clave: String) {
        CALENTANDO("calentando"),
        ESTABILIZANDO("estabilizando"),
        ESTABLE("estable"),
        SIN_CONVERGER("sin-converger"),
    }

    /** Una muestra de la sonda: t = timestamp en ms, valores por variable. */
    data class Muestra(val t: Long, val valores: Map<VariableSonda, Double>)

    data class EstadoVariable(
        val variable: VariableSonda,
        val valor: Double?,
        val rango: Double?,
        val tendencia: Tendencia,
        val estable: Boolean,
        val juzgada: Boolean,
    )

    data class Evaluacion(
        val estado: Estado,
        val transcurridoMs: Long,
        val muestrasEnVentana: Int,
        val porVariable: List<EstadoVariable>,
        val npkInmovil: Boolean,
        val motivo: String?,
    )

    /** Mediana; con cantidad par, promedio de los dos centrales. */
    fun mediana(xs: List<Double>): Double? {
        if (xs.isEmpty()) return null
        val s = xs.sorted()
        val m = s.size / 2
        /**
         * Example: [1, 3, 2, 4] sorts to [1, 2, 3, 4], giving (2 + 3) / 2 = 2.5.
         */
        return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2.0
    }

    /** Ventana [t-10s, t]: incluye el tick actual (limite inferior inclusivo). */
    fun ventana(muestras: List<Muestra>, ahoraMs: Long): List<Muestra> =
        muestras.filter { ahoraMs - it.t <= VENTANA_MS }

    /** Descarta las muestras cuyo t cae en el primer DESCARTE_INICIAL_MS desde la
     *  PRIMERA muestra del ciclo. */
    fun utilizables(muestras: List<Muestra>): List<Muestra> {
        if (muestras.isEmpty()) return emptyList()
        val t0 = muestras[0].t
        // Relies on muestras[0] being the earliest sample, so the buffer must be in time order.
        return muestras.filter { it.t - t0 >= DESCARTE_INICIAL_MS }
    }

    private fun valoresDe(muestras: List<Muestra>, v: VariableSonda): List<Double> =
        muestras.mapNotNull { o ->
            val x = o.valores[v]
            // NaN and infinite readings are dropped, so they never widen the range.
            if (x != null && x.isFinite()) x else null
        }

    /** Tendencia por mitades con UMBRAL DE MOVIMIENTO: diferencia dentro de la mitad
     *  de la banda de estabilidad = ruido = ESTABLE. */
    private fun tendenciaDe(xs: List<Double>, umbral: Double): Tendencia {
        if (xs.size < 2) return Tendencia.SIN_DATO
        val m = xs.size / 2
        // With an odd count, the middle sample falls into the later half.
        val delta = promedio(xs.subList(m, xs.size)) - promedio(xs.subList(0, m))
        return when {
            // Example: pH threshold 0.1 means a half-to-half shift of up to 0.05 is noise.
            kotlin.math.abs(delta) <= umbral / 2.0 -> Tendencia.ESTABLE
            delta > 0 -> Tendencia.SUBIENDO
            else -> Tendencia.BAJANDO
        }
    }

    private fun promedio(xs: List<Double>): Double = xs.sum() / xs.size

    private fun umbralDe(v: VariableSonda, medianaVentana: Double?): Double {
        // A variable with no threshold gets infinity, so its tendency is always ESTABLE and only
        // judged variables can be marked stable.
        val u = UMBRAL_ESTABILIDAD[v] ?: return Double.POSITIVE_INFINITY
        val pct = u.relativoPct
        if (pct != null && medianaVentana != null) {
            // Example: a window median of 800 at 2% gives 16, which beats the absolute 10.
            return maxOf(u.absoluto, kotlin.math.abs(medianaVentana) * pct / 100.0)
        }
        return u.absoluto
    }

    /** Evalua el ciclo. [muestras] buffer completo del ciclo, [ahoraMs] el tick actual.
     *  Exige CADA juzgada estable (rango <= umbral y no todo en cero). */
    fun evaluar(muestras: List<Muestra>, ahoraMs: Long): Evaluacion {
        // Measured from the first sample, including the discarded warm-up samples.
        val transcurrido = if (muestras.isEmpty()) 0L else ahoraMs - muestras[0].t
        val usables = utilizables(muestras)
        val ventanaMuestras = ventana(usables, ahoraMs)

        val porVariable = mutableListOf<EstadoVariable>()
        // The threshold that judged each variable, from its window median; the reason ranks with it.
        val umbrales = mutableMapOf<VariableSonda, Double>()
        for (v in VariableSonda.entries) {
            val juzgada = v in VARIABLES_JUZGADAS
            if (!juzgada && v !in VARIABLES_SIN_CRITERIO) continue
            val xs = valoresDe(ventanaMuestras, v)
            // Shown value is the last finite reading of the whole buffer, warm-up included, not a
            // window statistic.
            val valor = valoresDe(muestras, v).lastOrNull()
            if (xs.isEmpty()) {
                porVariable.add(
                    EstadoVariable(v, valor, null, Tendencia.SIN_DATO, false, juzgada)
                )
                continue
            }
            val rango = xs.max() - xs.min()
            val med = mediana(xs)
            val umbral = umbralDe(v, med).also { umbrales[v] = it }
            // A flat run of zeros has range 0 but must not pass as stable.
            val todosCero = xs.all { it == 0.0 }
            porVariable.add(
                EstadoVariable(
                    variable = v,
                    valor = valor,
                    rango = rango,
                    tendencia = tendenciaDe(xs, umbral),
                    estable = juzgada && rango <= umbral && !todosCero,
                    juzgada = juzgada,
                )
            )
        }

        // Only judged variables with data in the window count. A judged variable with no readings
        // never blocks ESTABLE.
        val judged = porVariable.filter { it.juzgada && it.rango != null }
        val algunaInestable = judged.any { !it.estable }
        val sinCriterio = porVariable.filter { !it.juzgada && it.rango != null }
        // True only when every unjudged variable with data sits exactly still while some judged
        // variable is still moving.
        val npkInmovil = sinCriterio.isNotEmpty() &&
            sinCriterio.all { (it.rango ?: 0.0) == 0.0 } &&
            algunaInestable

        var estado: Estado
        var motivo: String? = null
        // Branch order matters. Warm-up is checked first, then minimum time, then sample count,
        // then data presence, then stability.
        when {
            usables.isEmpty() -> {
                estado = Estado.CALENTANDO
                motivo = "El sensor apenas está tomando contacto con el suelo."
            }
            transcurrido < MIN_TIEMPO_MS -> {
                estado = Estado.ESTABILIZANDO
                val faltanMs = MIN_TIEMPO_MS - transcurrido
                // Rounded up, so 12500 ms left reads as 13 s.
                motivo = "Faltan ${kotlin.math.ceil(faltanMs / 1000.0).toLong()} s de lectura."
            }
            ventanaMuestras.size < MIN_MUESTRAS -> {
                estado = Estado.ESTABILIZANDO
                motivo = "Aún no hay suficientes lecturas seguidas."
            }
            judged.isEmpty() -> {
                estado = Estado.ESTABILIZANDO
                motivo = "El sensor todavía no reporta ninguna variable medible."
            }
            algunaInestable -> {
                estado = Estado.ESTABILIZANDO
                motivo = motivoDeInestabilidad(judged, umbrales)
            }
            else -> {
                estado = Estado.ESTABLE
            }
        }

        // TIMEOUT: sin converger, el usuario sabe QUE pasa.
        if (estado == Estado.ESTABILIZANDO && transcurrido >= TIMEOUT_MS) {
            estado = Estado.SIN_CONVERGER
            motivo = "La lectura no se estabiliza. Suele ser mal contacto de la sonda con el suelo, o suelo demasiado seco."
        }

        return Evaluacion(
            estado = estado,
            transcurridoMs = transcurrido,
            muestrasEnVentana = ventanaMuestras.size,
            porVariable = porVariable,
            npkInmovil = npkInmovil,
            motivo = motivo,
        )
    }

    private fun motivoDeInestabilidad(judged: List<EstadoVariable>, umbrales: Map<VariableSonda, Double>): String {
        val fueras = judged.filter { !it.estable }
        // A zero last reading takes priority over the worst mover. Ties follow
        // VariableSonda.entries order.
        val enCero = fueras.firstOrNull { it.valor == 0.0 }
        if (enCero != null) {
            return "${nombreVariable(enCero.variable)} sigue en cero: revisa que la sonda esté bien clavada."
        }
        // Mas lejos del umbral RELATIVO al suyo (no el rango absoluto crudo).
        val peor = fueras.reduce { a, b -> if (fraccionDelUmbral(b, umbrales) > fraccionDelUmbral(a, umbrales)) b else a }
        val frase = when (peor.tendencia) {
            Tendencia.SUBIENDO -> "sigue subiendo"
            Tendencia.BAJANDO -> "sigue bajando"
            else -> "sigue moviéndose"
        }
        return "${nombreVariable(peor.variable)} $frase. Deja la sonda clavada."
    }

    private fun fraccionDelUmbral(e: EstadoVariable, umbrales: Map<VariableSonda, Double>): Double =
        (e.rango ?: 0.0) / umbrales.getValue(e.variable)

    private fun nombreVariable(v: VariableSonda): String = when (v) {
        VariableSonda.PH -> "El pH"
        VariableSonda.CONDUCTIVIDAD -> "La conductividad"
        VariableSonda.HUMEDAD -> "La humedad"
        else -> "La temperatura"
    }

    /** Valor elegido = mediana de la MISMA ventana + redondeo a resolucion nativa. */
    fun valoresDeLaVentana(
        muestras: List<Muestra>,
        ahoraMs: Long,
    ): Map<VariableSonda, Double> {
        val ventanaMuestras = ventana(utilizables(muestras), ahoraMs)
        val out = LinkedHashMap<VariableSonda, Double>()
        for (v in VariableSonda.entries) {
            // Variables with no window data are left out of the map. Variables without a
            // RESOLUCION entry keep the raw median.
            val med = mediana(valoresDe(ventanaMuestras, v)) ?: continue
            val res = RESOLUCION[v]
            out[v] = if (res != null) {
                // Example: 23.46 / 0.1 rounds to 235, giving about 23.5. The product is a Double
                // and may not be an exact decimal.
                redondearJs(med / res) * res
            } else {
                med
            }
        }
        return out
    }

    /** Traza del ciclo: estado, umbrales, resumen por variable y serie de las muestras
     *  utilizables con sus valores crudos. */
    fun traza(muestras: List<Muestra>, ahoraMs: Long, e: Evaluacion): JsonObject {
        val usables = utilizables(muestras)
        // With an empty buffer, the series is empty and t0 is never used.
        val t0 = muestras.firstOrNull()?.t ?: ahoraMs
        return buildJsonObject {
            put("criterioVersion", CRITERIO_VERSION)
            put("estado", e.estado.clave)
            // Whole seconds, so 19600 ms is reported as 20.
            put("segundos", redondearJs(e.transcurridoMs / 1000.0).toLong())
            put("muestrasTotales", muestras.size)
            put("muestrasEnVentana", e.muestrasEnVentana)
            put("ventanaMs", VENTANA_MS)
            put("descarteInicialMs", DESCARTE_INICIAL_MS)
            put("npkInmovil", e.npkInmovil)
            putJsonObject("umbrales") {
                for ((k, u) in UMBRAL_ESTABILIDAD) {
                    putJsonObject(k.clave) {
                        put("absoluto", u.absoluto)
                        u.relativoPct?.let { put("relativoPct", it) }
                    }
                }
            }
            putJsonArray("porVariable") {
                for (pv in e.porVariable) {
                    addJsonObject {
                        put("variable", pv.variable.clave)
                        put("rango", pv.rango?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("tendencia", pv.tendencia.clave)
                        put("estable", pv.estable)
                        put("juzgada", pv.juzgada)
                    }
                }
            }
            putJsonArray("serie") {
                for (x in usables) {
                    addJsonObject {
                        // s = segundos desde la primera muestra, con un decimal.
                        put("s", redondearJs((x.t - t0) / 100.0) / 10.0)
                        putJsonObject("v") {
                            for ((k, valor) in x.valores) put(k.clave, valor)
                        }
                    }
                }
            }
        }
    }

    /** Nota de la ficha segun el estado de la evaluacion. */
    fun nota(e: Evaluacion): String {
        val seg = redondearJs(e.transcurridoMs / 1000.0).toLong()
        return if (e.estado == Estado.ESTABLE) {
            "Mediana de ${e.muestrasEnVentana} muestras tras $seg s de estabilización (criterio v${CRITERIO_VERSION})."
        } else {
            "Registrada SIN estabilizar tras $seg s (criterio v${CRITERIO_VERSION}): ${e.motivo ?: "sin converger"}"
        }
    }
}
