package com.brivodex.acoply.campo.datos

/** Una foto quitada, con su ruta y su archivo. */
data class Quitadas(val foto_id: String, val ruta: String, val archivo: String)
