/*
 * Turns one JSON row into an Aplicacion. Four keys (id, org_id, orchard_id, fecha_aplicacion) must
 * yield text, or no object is built; every other field is optional. The helpers texto, textos and
 * entero read the row, but dosis is read directly, so a non-primitive value there becomes null
 * instead of failing.
 */
package com.brivodex.acoply.campo.dominio

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Una aplicación fitosanitaria/nutrición, leída de una fila JSON.
 */
data class Aplicacion(
    val id: String,
    val orgId: String,
    val huertaId: String,
    val productoId: String?,
    val fechaAplicacion: String,
    val ingredientesActivos: List<String>,
    val dosis: Double?,
    val unidadDosis: String?,
    val objetivo: String?,
    val phiDias: Int?,
    val fechaSeguraCosecha: String?,
    val mercados: List<String>,
) {
    companion object {
        /** Construye la aplicación desde una fila; null si falta algún campo obligatorio. */
        fun desde(fila: JsonObject): Aplicacion? {
            // The four guards run in order and stop at the first missing key, so a row lacking
            // both org_id and fecha_aplicacion returns null at the second check.
            val id = fila.texto("id") ?: return null
            val org = fila.texto("org_id") ?: return null
            val huerta = fila.texto("orchard_id") ?: return null
            val fecha = fila.texto("fecha_aplicacion") ?: return null
            // Row keys map to differently named properties, such as orchard_id to huertaId and
            // product_id to productoId, so renaming a key means changing both sides.
            return Aplicacion(
                id = id,
                orgId = org,
                huertaId = huerta,
                productoId = fila.texto("product_id"),
                fechaAplicacion = fecha,
                ingredientesActivos = fila.textos("ingredientes_activos"),
                dosis = (fila["dosis"] as? JsonPrimitive)?.doubleOrNull,
                unidadDosis = fila.texto("unidad_dosis"),
                objetivo = fila.texto("objetivo"),
                phiDias = fila.entero("phi_dias"),
                fechaSeguraCosecha = fila.texto("fecha_segura_cosecha"),
                mercados = fila.textos("mercados"),
            )
        }
    }
}
