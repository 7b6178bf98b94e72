package com.brivodex.acoply.campo.sso

/** Motivo de un fallo del viaje SSO. */
enum class MotivoSso {
    /** El regreso no apunta al redirect configurado. */
    ENLACE_AJENO,

    /** Llegó sin code o sin state. */
    ENLACE_INCOMPLETO,

    /** El IdP volvió con un error. */
    IDP_RECHAZO,

    /** El state no corresponde a ningún viaje guardado. */
    VIAJE_DESCONOCIDO,

    /** Pasó la vigencia del viaje: se vuelve a empezar. */
    VIAJE_VENCIDO,

    /** El backend rechazó el canje. */
    CANJE,

    /** No hubo red al canjear. Ninguna sesión se congeló. */
    SIN_RED,

    /** El IdP contestó algo que no era el contrato: no se congeló sesión. */
    RESPUESTA_INVALIDA,
}
