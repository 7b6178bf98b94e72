/*
 * Holds shared composable slot content for removing a photo: a check icon, a confirmation title
 * and two Row-scoped button labels, one of them tinted with the error color.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPantallaFotoKt {
    val iconoEtiquetaActiva: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    val textoQuitar: @Composable RowScope.() -> Unit = {
        Text(
            "Quitar",
            color = MaterialTheme.colorScheme.error,
        )
    }

    val textoCancelar: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    val tituloQuitarFoto: @Composable () -> Unit = {
        Text(
            "¿Quitar la foto de la visita?",
        )
    }
}
