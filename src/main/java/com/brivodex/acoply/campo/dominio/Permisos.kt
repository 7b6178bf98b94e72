package com.brivodex.acoply.campo.dominio

/**
 * Resuelve el permiso de una organización concreta. Si no hay
 * alcance para esa organización, devuelve un permiso vacío.
 */
fun de(lista: List<PermisoEnOrg>, orgId: String?): PermisoEnOrg =
    lista.firstOrNull { it.orgId == orgId } ?: PermisoEnOrg(orgId ?: "", null, emptyList())
