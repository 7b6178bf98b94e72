package com.brivodex.acoply.campo.dominio.mezcla

// Un aviso sobre una mezcla: qué tan grave es, qué pasa, por qué, qué hacer
// y qué productos están implicados.
data class AvisoMezcla(
    val severidad: SeveridadAviso,
    val titulo: String,
    val motivo: String,
    val queHacer: String,
    val implicados: List<String>,
)
