/*
 * Three validation states, each mapped to a fixed lowercase string key.
 */
package com.brivodex.acoply.campo.dominio.sonda

enum class EstadoValidacion(val clave: String) {
    ACEPTADA("accepted"),
    CON_OBSERVACION("warning"),
    RECHAZADA("rejected"),
}
