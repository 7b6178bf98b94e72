/*
 * Sealed set of screen destinations; Huerta and RegistrarLabor carry an id, the others are
 * singletons.
 */
package com.brivodex.acoply.campo

sealed interface Pantalla {
    data object Huertas : Pantalla
    data class Huerta(val id: String) : Pantalla
    data object Pendientes : Pantalla
    data object PorRevisar : Pantalla
    data class RegistrarLabor(val huertaId: String) : Pantalla
}
