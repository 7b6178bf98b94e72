package com.brivodex.acoply.campo

// Trabajo pendiente al cerrar sesión: operaciones sin subir y entregas que
// no llegaron al servidor.
data class CierreConPendientes(
    val sinSubir: Long,
    val noEntregadas: Long,
)
