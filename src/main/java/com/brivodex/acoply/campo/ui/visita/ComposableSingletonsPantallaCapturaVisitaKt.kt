package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every lambda here captures no state, so each is one shared instance that recompositions reuse
 * instead of reallocating.
 */
internal object ComposableSingletonsPantallaCapturaVisitaKt {
    /**
     * contentDescription is null, so accessibility services skip this icon and any spoken label
     * has to come from nearby content.
     */
    val `lambda$954325318`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    /**
     * The RowScope receiver fits the content slot of Row-based composables such as Material 3
     * buttons.
     */
    val `lambda$-910772300`: @Composable RowScope.() -> Unit = {
        Text("Volver a la lista")
    }

    val `lambda$815319596`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    val `lambda$1398270060`: @Composable () -> Unit = {
        Text(
            "Otra — escribirla",
        )
    }

    val `lambda$2061917360`: @Composable RowScope.() -> Unit = {
        Text("Describirlas")
    }

    val `lambda$-147572631`: @Composable RowScope.() -> Unit = {
        Text("Completar")
    }

    val `lambda$-128031509`: @Composable RowScope.() -> Unit = {
        Text("Seguir capturando")
    }

    val `lambda$-1471323984`: @Composable () -> Unit = {
        Text(
            "Completar la visita",
        )
    }

    val `lambda$2064341296`: @Composable RowScope.() -> Unit = {
        Text(
            "Devolver a la web",
        )
    }

    val `lambda$294869682`: @Composable RowScope.() -> Unit = {
        Text(
            "Cancelar",
        )
    }

    val `lambda$181414647`: @Composable () -> Unit = {
        Text(
            "¿Terminarla en la web?",
        )
    }

    val `lambda$-703321160`: @Composable () -> Unit = {
        Text(
            "El teléfono devuelve la visita sin completarla. La web retoma la captura donde quedó, con todo lo de aquí.",
        )
    }
}
