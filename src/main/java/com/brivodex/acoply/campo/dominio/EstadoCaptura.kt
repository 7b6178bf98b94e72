package com.brivodex.acoply.campo.dominio

/**
 * En qué punto de la subida está una captura.
 */
enum class EstadoCaptura {
    /** Todavía no se ha subido. */
    SIN_SUBIR,

    /** Ya está subida. */
    SUBIDA,

    /** Conviene revisarla. */
    POR_REVISAR,
}
