package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These lambdas capture no state, so each instance is shared across recompositions.
 */
internal object ComposableSingletonsPantallaFotoKt {
    val `lambda$1001951464`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    /**
     * The theme's error colour marks removing the photo as destructive, unlike the plain Cancelar
     * label.
     */
    val `lambda$65791350`: @Composable RowScope.() -> Unit = {
        Text(
            "Quitar",
            color = MaterialTheme.colorScheme.error,
        )
    }

    val `lambda$492345848`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    val `lambda$-1086330435`: @Composable () -> Unit = {
        Text(
            "¿Quitar la foto de la visita?",
        )
    }
}
