/*
 * Holds one visit record as an immutable data class of plain strings and longs, where six fields
 * may be null and the rest are always required.
 */
package com.brivodex.acoply.campo.datos

/**
 * As a data class, equals and hashCode compare every property, so updating any field means making
 * a new instance, typically with copy().
 */
data class Visita_local(
    val visita_id: String,
    val org_id: String,
    val huerta_id: String,
    val usuario_id: String,
    val tipo: String,
    val origen: String,
    val borrador: String,
    val evidencias: String,
    val estado: String,
    val version: Long,
    val version_encolada: Long,
    val ultimo_borrador_uuid: String?,
    val comando_toma_uuid: String,
    val borrador_semilla: String?,
    val toma_conciliada: Long,
    val geo: String?,
    val creada_en: String,
    val actualizada_en: String,
    val cerrada_en: String?,
    val comando_cierre_uuid: String?,
    val secuencia_toma: Long?,
)
