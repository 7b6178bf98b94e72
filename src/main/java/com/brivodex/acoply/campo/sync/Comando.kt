package com.brivodex.acoply.campo.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Una captura del outbox en su forma serializable. */
@Serializable
data class Comando(
    @SerialName("client_uuid") val clientUuid: String,
    val kind: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("captured_at") val capturedAt: String,
    @SerialName("gps_fix_at") val gpsFixAt: String?,
    @SerialName("schema_version") val schemaVersion: Int,
    val payload: JsonObject,
)
