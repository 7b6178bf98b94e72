package com.brivodex.acoply.campo.sync

import com.brivodex.acoply.campo.SinSesion
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.Reloj
import com.brivodex.acoply.campo.util.iso
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * Encola capturas en el outbox, cada una con un `client_uuid` v7 por intento.
 * El autor (`usuario_id`) se toma de la sesión actual.
 */
class Capturas(
    private val base: BaseCampo,
    private val uuid: GeneradorUuidV7,
    private val reloj: Reloj,
    private val sesion: GestorSesion,
) {

    /**
     * Encola una captura. Por defecto genera su propio `client_uuid`; pasar
     * [clientUuid] lo **reutiliza**. Devuelve el `client_uuid` encolado.
     * Lanza [SinSesion] si no hay usuario en la sesión.
     */
    fun encolar(
        kind: String,
        orgId: String,
        payload: JsonObject,
        resumen: String,
        huertaId: String?,
        gpsFixAt: Instant? = null,
        versionEsquema: Int = 1,
        clientUuid: String = uuid.nuevo(),
    ): String {
        // The session is checked before writing, so a missing user throws SinSesion and leaves the
        // outbox untouched.
        val usuarioId = sesion.estado.value.usuarioId
            ?: throw SinSesion()
        // captured_at comes from the clock at enqueue time; gps_fix_at stays null when no fix is
        // given.
        base.outboxQueries.encolar(
            client_uuid = clientUuid,
            kind = kind,
            org_id = orgId,
            usuario_id = usuarioId,
            captured_at = reloj.ahora().iso(),
            gps_fix_at = gpsFixAt?.iso(),
            schema_version = versionEsquema.toLong(),
            payload = payload.toString(),
            resumen = resumen,
            huerta_id = huertaId,
        )
        // The default clientUuid is generated on each call; returning it lets the caller pass the
        // same value again as clientUuid.
        return clientUuid
    }
}
