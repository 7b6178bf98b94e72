/*
 * Checks one field-application form and returns warning messages keyed by field, never changing
 * the input. errores first walks each product, then the global fields: date, markets, water volume
 * and weather readings. Text inputs are parsed with interpretarNumero or interpretarEntero, and
 * each outcome (empty, invalid or number) is handled on its own. Numbers are compared against the
 * limits in LimitesAplicacion.
 */
package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.util.LecturaNumero
import com.brivodex.acoply.campo.util.fmtNumero
import com.brivodex.acoply.campo.util.interpretarEntero
import com.brivodex.acoply.campo.util.interpretarNumero
import kotlinx.datetime.LocalDate

/**
 * Reglas de UNA aplicación del formulario de campo. Aquí solo se advierte: se devuelven mensajes
 * por campo, sin cambiar ningún valor.
 */
object ValidarAplicacion {

    /**
     * Short alias so that every threshold below reads as L.X, taken from LimitesAplicacion.
     */
    private val L = LimitesAplicacion

    /**
     * Una entrada por problema, con llave `producto.<i>.<campo>` para los campos de un producto,
     * o el nombre plano del campo global. Vacío = todo en orden.
     */
    fun errores(a: NuevaAplicacion, hoy: LocalDate): Map<String, String> = buildMap {
        // With an empty list, this is the only product message, since the loop below adds nothing.
        if (a.productos.isEmpty()) put("productos", "Agrega al menos un producto.")
        a.productos.forEachIndexed { i, p ->
            val k = "producto.$i"
            // Fails when there is no insumoId and no non-blank ingredient; an empty ingredient
            // list also fails, because all on an empty list is true.
            if (p.insumoId == null && p.ingredientes.all { it.isBlank() }) {
                put("$k.producto", "Selecciona un producto o indica los ingredientes activos.")
            }
            // Empty, unparseable and non-positive doses each get their own text under the same
            // key; for example "0" parses as Numero(0.0) and fails the > 0 check.
            when (val r = interpretarNumero(p.dosis)) {
                LecturaNumero.Vacio -> put("$k.dosis", "Indica la dosis aplicada.")
                is LecturaNumero.Invalido -> put("$k.dosis", r.motivo)
                is LecturaNumero.Numero -> if (r.valor <= 0.0) put("$k.dosis", "La dosis debe ser un número mayor que 0.")
            }
            if (p.unidadDosis.isBlank()) put("$k.unidadDosis", "Indica la unidad de la dosis.")
            // PHI is read as a whole number and only its upper limit is checked, so 0 passes.
            when (val r = interpretarEntero(p.phiDias)) {
                LecturaNumero.Vacio -> put("$k.phiDias", "Indica el PHI (días de carencia).")
                is LecturaNumero.Invalido -> put("$k.phiDias", r.motivo)
                is LecturaNumero.Numero -> if (r.valor > L.PHI_DIAS_MAXIMO) put(
                    "$k.phiDias",
                    "${fmtNumero(r.valor, 0)} días no es un intervalo de seguridad de etiqueta (más de un año): revisa el número.",
                )
            }
        }

        when {
            // when stops at the first match, so the date gets at most one message; today itself
            // passes because the comparison is strict.
            a.fecha > hoy -> put("fecha", "La fecha es posterior a hoy: la bitácora registra lo que ya se aplicó.")
            a.fecha < L.FECHA_MINIMA -> put("fecha", "La fecha es anterior a 2000: revisa el año.")
        }
        if (a.mercados.isEmpty()) put("mercados", "Elige al menos un mercado destino.")

        (interpretarNumero(a.volumenAgua) as? LecturaNumero.Invalido)?.let { put("volumenAgua", it.motivo) }

        // La temperatura admite valores negativos.
        when (val r = interpretarNumero(a.tempC, true)) {
            is LecturaNumero.Invalido -> put("tempC", r.motivo)
            is LecturaNumero.Numero -> when {
                // Both temperature limits are exclusive, so a reading exactly at TEMP_C_MAXIMA or
                // TEMP_C_MINIMA passes.
                r.valor > L.TEMP_C_MAXIMA ->
                    put("tempC", "${fmtNumero(r.valor, 1)} °C supera el récord mundial de temperatura del aire (56.7 °C): revisa la lectura.")
                r.valor < L.TEMP_C_MINIMA ->
                    put("tempC", "${fmtNumero(r.valor, 1)} °C no es una temperatura de aplicación: revisa el signo y la lectura.")
            }
            // Weather readings are optional: unlike dose and PHI, a blank value adds no message.
            LecturaNumero.Vacio -> {}
        }
        when (val r = interpretarNumero(a.vientoKmh)) {
            is LecturaNumero.Invalido -> put("vientoKmh", r.motivo)
            is LecturaNumero.Numero ->
                if (r.valor >= L.VIENTO_KMH_MENOR_QUE) put(
                    "vientoKmh",
                    "${fmtNumero(r.valor, 1)} km/h es viento de huracán (desde 118 km/h): con eso no se aplica. Revisa la lectura.",
                )
            // Wind uses >=, so a reading equal to VIENTO_KMH_MENOR_QUE is already flagged.
            LecturaNumero.Vacio -> {}
        }
        when (val r = interpretarNumero(a.humedad)) {
            is LecturaNumero.Invalido -> put("humedad", r.motivo)
            is LecturaNumero.Numero ->
                if (r.valor > L.HUMEDAD_MAXIMA) put("humedad", "La humedad relativa va de 0 a 100 %.")
            // Only the upper humidity bound is checked here.
            LecturaNumero.Vacio -> {}
        }
    }
}
