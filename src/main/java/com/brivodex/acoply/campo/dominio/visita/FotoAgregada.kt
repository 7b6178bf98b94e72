package com.brivodex.acoply.campo.dominio.visita

/** Foto agregada: id, ruta y huella SHA-256. */
data class FotoAgregada(val fotoId: String, val ruta: String, val sha256: String)
