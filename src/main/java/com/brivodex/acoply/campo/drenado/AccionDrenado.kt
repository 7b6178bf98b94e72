/*
 * Defines a closed set of four actions, so `when` matches over it can be exhaustive without an
 * `else` branch.
 */
package com.brivodex.acoply.campo.drenado

sealed interface AccionDrenado {
    data object Subir : AccionDrenado

    data class Confirmar(val enMs: Long) : AccionDrenado

    data class AbrirTareas(val token: String) : AccionDrenado

    data object Nada : AccionDrenado
}
