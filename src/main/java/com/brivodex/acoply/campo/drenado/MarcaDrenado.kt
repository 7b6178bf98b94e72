package com.brivodex.acoply.campo.drenado

/**
 * Puerto de almacenamiento de la marca de drenado.
 */
interface MarcaDrenado {
    /**
     * True once marcarHecho has run. This port offers no way to unset it.
     */
    fun hecho(): Boolean

    fun marcarHecho(cuando: String, porque: String)

    /** Último conteo conocido, o null si no hay ninguno anotado. */
    fun ultimoConteo(): Int?

    fun anotarConteo(total: Int?)

    /**
     * Si queda pendiente la limpieza del almacenamiento web.
     *
     * `false` por defecto.
     */
    fun limpiezaPendiente(): Boolean = false

    /**
     * Anota si la limpieza del almacenamiento web queda pendiente.
     */
    fun anotarLimpieza(pendiente: Boolean) {}
}
