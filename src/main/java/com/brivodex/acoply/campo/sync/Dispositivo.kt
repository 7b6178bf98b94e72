/*
 * Describes the device for kotlinx.serialization, writing id and versionApp under the device_id
 * and app_version keys.
 */
package com.brivodex.acoply.campo.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Dispositivo(
    @SerialName("device_id") val id: String,
    @SerialName("app_version") val versionApp: String,
    val platform: String,
)
