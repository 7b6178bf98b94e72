package com.brivodex.acoply.campo.dominio.sonda

/** Valor de `npk_method` del evento de lectura. */
enum class MetodoNpk(val clave: String) {
    /**
     * Keys are written to npk_method; changing them changes stored events.
     */
    SONDA_ISE("ise_probe"),
    LABORATORIO("lab_wet_extraction"),
    DESCONOCIDO("unknown"),
}
