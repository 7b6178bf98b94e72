package com.brivodex.acoply.campo.fotos

/** Fotos apartadas agrupadas por la visita que no encontraron.
 *
 *  [orgId]/[huertaId] son el origen de la visita, guardado al apartar las fotos. Sirven
 *  para ofrecer primero las visitas de la misma huerta. Ausentes en lo apartado antes de
 *  existir el dato (ver [origenDesconocido]).
 */
data class GrupoHuerfanas(
    val visitaId: String?,
    val lugar: String,
    val motivo: String,
    val nombres: List<String>,
    val orgId: String? = null,
    val huertaId: String? = null,
) {
    /** Apartado antes de guardarse el origen: sin él no hay forma de acotar la búsqueda. */
    val origenDesconocido: Boolean get() = orgId == null
}
