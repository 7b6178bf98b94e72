/*
 * Holds fixed composable lambdas as single shared instances: a check icon, short labels and the
 * title and body texts of confirmation dialogs. Callers can pass the same slot content on every
 * recomposition instead of building a new lambda each time. Values typed as RowScope extensions
 * fit Row-scoped slots such as button content. The others fit plain composable slots such as
 * icons, titles or dialog text.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPantallaCapturaVisitaKt {
    /**
     * The contentDescription is null, so accessibility services skip the icon, and any spoken
     * label has to come from nearby text.
     */
    val iconoCompletar: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    val textoVolverALaLista: @Composable RowScope.() -> Unit = {
        Text("Volver a la lista")
    }

    /**
     * This is the same check icon as iconoCompletar, kept as its own instance.
     */
    val iconoCerrada: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    val etiquetaOtraCategoria: @Composable () -> Unit = {
        Text(
            "Otra — escribirla",
        )
    }

    val textoDescribirlas: @Composable RowScope.() -> Unit = {
        Text("Describirlas")
    }

    val textoCompletar: @Composable RowScope.() -> Unit = {
        Text("Completar")
    }

    val textoSeguirCapturando: @Composable RowScope.() -> Unit = {
        Text("Seguir capturando")
    }

    val tituloCompletarLaVisita: @Composable () -> Unit = {
        Text(
            "Completar la visita",
        )
    }

    val textoDevolverALaWeb: @Composable RowScope.() -> Unit = {
        Text(
            "Devolver a la web",
        )
    }

    val textoCancelar: @Composable RowScope.() -> Unit = {
        Text(
            "Cancelar",
        )
    }

    val tituloTerminarlaEnLaWeb: @Composable () -> Unit = {
        Text(
            "¿Terminarla en la web?",
        )
    }

    /**
     * This is a single Text with no maxLines, so the explanation wraps onto as many lines as the
     * dialog width needs.
     */
    val explicacionDevolverALaWeb: @Composable () -> Unit = {
        Text(
            "El teléfono devuelve la visita sin completarla. La web retoma la captura donde quedó, con todo lo de aquí.",
        )
    }
}
