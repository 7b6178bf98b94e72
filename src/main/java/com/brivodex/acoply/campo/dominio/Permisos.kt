package com.brivodex.acoply.campo.dominio

/**
 * Resuelve el permiso de una organización concreta. Si no hay
 * alcance para esa organización, devuelve un permiso vacío.
 */
fun List<PermisoEnOrg>.de(orgId: String?): PermisoEnOrg =
    firstOrNull { it.orgId == orgId } ?: PermisoEnOrg(orgId ?: "", null, emptyList())
