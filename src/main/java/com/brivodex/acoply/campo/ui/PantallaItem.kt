package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivodex.acoply.campo.dominio.AplicacionVista
import kotlinx.datetime.LocalDate

// Fila de la lista de aplicaciones, mostrada respecto de la fecha de hoy.
fun pantallaItem(
    items: List<AplicacionVista>,
    hoy: LocalDate,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val vista = items[index]
    FilaAplicacion(vista, hoy)
}
