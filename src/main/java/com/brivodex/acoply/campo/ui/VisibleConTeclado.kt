package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalDensity

/**
 * Mantiene visible un campo enfocado cuando se abre el teclado: mientras el
 * campo tiene foco y el teclado ([WindowInsets.ime]) ocupa espacio, pide con un
 * [BringIntoViewRequester] que su contenedor desplazable lo traiga a la vista.
 * La petición se repite al cambiar el foco o la altura del teclado, y nunca se
 * pide scroll con el teclado cerrado.
 */
fun Modifier.visibleConTeclado(): Modifier = composed {
    val peticion = remember { BringIntoViewRequester() }
    val enfocado = remember { mutableStateOf(false) }
    // This is read during composition, so the modifier recomposes as the keyboard inset animates.
    val imeAbajo = WindowInsets.ime.getBottom(LocalDensity.current)
    // Keying on both values restarts the effect whenever focus or keyboard height changes,
    // cancelling any scroll request still in flight.
    LaunchedEffect(enfocado.value, imeAbajo) {
        if (enfocado.value && imeAbajo > 0) peticion.bringIntoView()
    }
    this
        .bringIntoViewRequester(peticion)
        .onFocusEvent { enfocado.value = it.isFocused }
}
