@file:JvmName("VisitasKt")

package com.brivodex.acoply.campo.dominio.visita

/**
 * Del estado local + lo que el servidor sabe de la visita, deduce la situación
 * en la que el técnico la abrió. Pura: no toca red ni reloj.
 * [rechazoDeToma] es el motivo con el que el servidor rechazó la toma (o null),
 * y [pendientes] indica que lo local todavía no se entregó.
 */
fun situacionDe(
    local: VisitaLocal?,
    remota: VisitaRemota?,
    miDispositivo: String,
    miUsuario: String?,
    pendientes: Boolean,
    rechazoDeToma: String?,
): Situacion = when {
    // Checked first, so a set-aside visit is reported as lost whatever the server says and whether
    // or not anything is pending.
    local != null && local.estado == EstadoLocal.NO_ENTREGADA ->
        // Apartada como no entregada: no se manda ni se sigue capturando.
        Situacion.Perdida(
            motivo = "Esta visita está apartada en «Capturas no entregadas» " +
                "(en «Por revisar»): no se manda ni se sigue capturando.",
            noEntregada = true,
        )

    // A server rejection wins even with pending work; while anything is pending the server's view
    // lags, so capture continues here.
    local != null && local.editable -> when {
        // Si el servidor dijo por qué rechazó la toma, se muestra ese motivo.
        rechazoDeToma != null ->
            Situacion.Perdida(
                motivo = rechazoDeToma,
                tomable = remota != null && remota.libre(miDispositivo, miUsuario),
            )

        // Con todo entregado, el servidor decide si la captura sigue aquí.
        remota != null && !pendientes ->
            if (!remota.esBorrador) {
                Situacion.Perdida(
                    motivo = "La visita se cerró desde la web.",
                )
            } else if (remota.toma?.dispositivo != miDispositivo) {
                // A holder with no device or another device counts as released, even when it is
                // this same user on another phone.
                Situacion.Perdida(
                    motivo = "La visita se liberó desde la web.",
                    tomable = remota.libre(miDispositivo, miUsuario),
                )
            } else {
                Situacion.EnCaptura
            }
        else -> Situacion.EnCaptura
    }

    // Reached only when the phone no longer captures this visit.
    local != null -> when {
        // Con todo entregado, el estado del servidor decide la situación.
        !pendientes && remota != null ->
            if (!remota.esBorrador) {
                Situacion.Historial
            } else if (local.estado == EstadoLocal.COMPLETADA) {
                // A completed local copy wins over a server still showing a draft.
                Situacion.CerradaEnElTelefono(local.estado)
            } else {
                sinCopiaLocal(remota, miDispositivo, miUsuario)
            }
        else -> Situacion.CerradaEnElTelefono(local.estado)
    }
    else -> when {
        // With neither copy there is nothing to capture, only history.
        remota == null -> Situacion.Historial
        !remota.esBorrador -> Situacion.Historial
        else -> sinCopiaLocal(remota, miDispositivo, miUsuario)
    }
}

/** Sin copia local: quién la tiene es todo lo que resta saber. */
private fun sinCopiaLocal(
    remota: VisitaRemota,
    miDispositivo: String,
    miUsuario: String?,
): Situacion {
    val toma = remota.toma
        ?: return Situacion.Tomable
    // A holder without porId matches any user of this device; another device never matches.
    return if (toma.dispositivo == miDispositivo && (toma.porId == null || toma.porId == miUsuario)) {
        // La toma es de este teléfono y de este usuario (o sin usuario).
        Situacion.Tomable
    } else {
        Situacion.TomadaPorOtro(por = toma.porNombre, desde = toma.desde)
    }
}

/** Borrador remoto que este teléfono puede tomar. */
private fun VisitaRemota.libre(miDispositivo: String, miUsuario: String?): Boolean =
    esBorrador && sinCopiaLocal(this, miDispositivo, miUsuario) == Situacion.Tomable
