package com.brivodex.acoply.campo.sso

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Organización incluida en la respuesta del canje. */
@Serializable
data class OrganizacionCanje(
    @SerialName("org_id") val orgId: String,
    val name: String? = null,
    val kind: String? = null,
    val roles: List<String> = emptyList(),
)
