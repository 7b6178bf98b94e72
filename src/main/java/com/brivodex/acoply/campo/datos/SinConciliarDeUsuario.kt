package com.brivodex.acoply.campo.datos

/** Toma de una visita aún sin conciliar: su comando y, si la tiene, su secuencia. */
data class SinConciliarDeUsuario(val visita_id: String, val comando_toma_uuid: String, val secuencia_toma: Long?)
