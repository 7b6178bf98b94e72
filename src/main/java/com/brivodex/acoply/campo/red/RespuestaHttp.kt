package com.brivodex.acoply.campo.red

/**
 * A 404 is neither ok nor transient, so it counts as terminal.
 */
class RespuestaHttp(
    val estado: Int,
    val texto: String,
) {
    val ok: Boolean get() = estado in 200..299

    /** Transitorios: 5xx, 429 y timeouts. El resto es terminal. */
    val transitoria: Boolean get() = estado == 408 || estado == 429 || estado >= 500
}
