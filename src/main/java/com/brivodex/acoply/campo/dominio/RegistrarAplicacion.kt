/*
 * Validates a new application against today's date in Mexico, taken from the injected clock, and
 * then queues one capture per product row through Capturas. registrar returns Invalida with the
 * validation errors, or Encolada with the values encolar returned, kept in product order. payload
 * builds each row's JSON. Fields of the whole application repeat in every row, and only the
 * product fields differ. Optional text fields are trimmed and omitted when empty.
 */
package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.sync.Capturas
import com.brivodex.acoply.campo.util.LecturaNumero
import com.brivodex.acoply.campo.util.Reloj
import com.brivodex.acoply.campo.util.hoyEnMexico
import com.brivodex.acoply.campo.util.interpretarEntero
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Registro de una aplicación en campo: valida la captura y encola
 * una operación por cada producto aplicado.
 */
class RegistrarAplicacion(
    private val base: BaseCampo,
    private val capturas: Capturas,
    private val reloj: Reloj,
) {
    /** Una captura por renglón, encoladas en una transacción; si la validación falla no se encola ninguna. */
    fun registrar(a: NuevaAplicacion): ResultadoAplicacion {
        val errores = ValidarAplicacion.errores(a, hoyEnMexico(reloj))
        if (errores.isNotEmpty()) return ResultadoAplicacion.Invalida(errores)
        // Filled inside the transaction block and read after it, so it lives outside that block.
        val encoladas = mutableListOf<String>()
        base.transaction {
            for (p in a.productos) {
                // Every encolar call shares the same orgId and huertaId, and the summary text
                // changes only by product name.
                encoladas.add(
                    capturas.encolar(
                        kind = "aplicacion.registrar",
                        orgId = a.huerta.orgId,
                        payload = payload(a, p),
                        resumen = "Aplicación · ${p.nombre} · ${a.huerta.nombre} · ${a.fecha}",
                        huertaId = a.huerta.id,
                    ),
                )
            }
        }
        return ResultadoAplicacion.Encolada(encoladas)
    }

    companion object {
        /** Payload de un renglón; las claves comunes del paquete son idénticas en todos los renglones. */
        internal fun payload(a: NuevaAplicacion, p: RenglonProducto): JsonObject = buildJsonObject {
            put("orchard_id", a.huerta.id)
            // product_id is sent only when the row has an insumoId, and it is omitted otherwise.
            p.insumoId?.let { put("product_id", it) }
            put("fecha_aplicacion", a.fecha.toString())
            // Trims each ingredient and drops empty ones, so ["  Abamectina ", ""] becomes
            // ["Abamectina"].
            put("ingredientes_activos", textos(p.ingredientes.map { it.trim() }.filter { it.isNotEmpty() }))
            put("dosis", numero(p.dosis)!!)
            put("unidad_dosis", p.unidadDosis.trim())
            // volumen_agua is omitted when numero yields null, and is not sent as null.
            numero(a.volumenAgua)?.let { put("volumen_agua", it) }
            a.equipo.trim().takeIf { it.isNotEmpty() }?.let { put("equipo", it) }
            a.aplicador.trim().takeIf { it.isNotEmpty() }?.let { put("aplicador", it) }
            // Sugeridas primero en su orden y luego las libres, ordenadas: resultado determinista.
            val eppBucket = OPCIONES_EPP.filter { it in a.epp } + a.epp.filter { it !in OPCIONES_EPP }.sorted()
            // If a.epp holds suggested option A and free entries "b" and "A2", the result is A
            // first, then "A2" and "b" in String order.
            put("epp", textos(eppBucket))
            a.objetivo.trim().takeIf { it.isNotEmpty() }?.let { put("objetivo", it) }
            // Keeps only readings that produced a number, and the clima object is added only when
            // at least one survives.
            val climaCampos = listOf(
                "tempC" to numero(a.tempC, true),
                "vientoKmh" to numero(a.vientoKmh),
                "humedad" to numero(a.humedad),
            ).mapNotNull { (c, v) -> v?.let { c to it } }
            if (climaCampos.isNotEmpty()) put("clima", buildJsonObject { climaCampos.forEach { (c, v) -> put(c, v) } })
            interpretarEntero(p.phiDias).let { it as LecturaNumero.Numero }
                .let { put("phi_dias", it.valor.toInt()) }
            // Market codes are copied as given, without trimming or filtering.
            put("mercados", textos(a.mercados))
            a.notas.trim().takeIf { it.isNotEmpty() }?.let { put("notas", it) }
        }

        /**
         * Wraps each string as a JSON string primitive and keeps the input order.
         */
        private fun textos(l: List<String>): JsonArray = buildJsonArray {
            for (s in l) add(JsonPrimitive(s))
        }
    }
}
