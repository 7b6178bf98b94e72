package com.brivodex.acoply.campo.dominio.sonda

/**
 * De dónde vino el valor: del dispositivo o cargado a mano. Su clave se escribe en el evento
 * `lectura.registrar`.
 */
enum class OrigenLectura(val clave: String) {
    /**
     * The key is written as both capture_mode and source; SONDA enables calibration.
     */
    SONDA("device"),
    MANUAL("manual"),
}
