package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed text content for composable slots. None of these lambdas captures a value, so one shared
 * instance per entry serves every use. The RowScope ones fit button content slots, and the
 * receiverless ones fit slots that take a plain composable. Equal labels such as "Cancelar" are
 * separate entries, so editing one leaves the others unchanged.
 */
object ComposableSingletonsPantallasColaKt {
    // Contenido de un TextButton
    internal val textoDevolver: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Devolver",
        )
    }

    // Contenido de un TextButton
    internal val textoCancelarDevolver: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Cancelar",
        )
    }

    // Contenido sin receptor
    internal val tituloDevolverAPorRevisar: @Composable
        (() -> Unit) = {
        Text(
            text = "¿Devolver a «Por revisar»?",
        )
    }

    // Contenido de un TextButton
    internal val textoApartar: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Apartar",
        )
    }

    // Contenido de un TextButton
    internal val textoCancelarApartar: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Cancelar",
        )
    }

    // Contenido de un TextButton
    internal val textoSiPonerlaAhi: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Sí, ponerla ahí",
        )
    }

    // Contenido de un TextButton
    internal val textoCancelarPonerla: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Cancelar",
        )
    }

    // Contenido de un TextButton
    internal val textoReintentar: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Reintentar",
        )
    }

    // Contenido de un TextButton
    internal val textoEntendido: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Entendido",
        )
    }

    // Contenido de un TextButton
    internal val textoPonerlasEnUnaVisita: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Ponerlas en una visita en captura",
        )
    }

    // Contenido de un OutlinedButton
    internal val textoAvisarASoporteHuerfanas: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Avisar a soporte",
        )
    }

    // Contenido vacío, no muestra nada
    internal val vacio: @Composable
        (() -> Unit) = {
    }

    // Contenido de un TextButton
    internal val textoReintentarLasDetenidas: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Reintentar las detenidas",
        )
    }

    // Contenido de un TextButton
    internal val textoCancelarReintento: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Cancelar",
        )
    }

    // Contenido de un Button
    internal val textoSincronizarAhora: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Sincronizar ahora",
        )
    }

    // Contenido sin receptor
    internal val tituloPonerlaDeTodosModos: @Composable
        (() -> Unit) = {
        Text(
            text = "¿Ponerla de todos modos?",
        )
    }

    // Contenido de un TextButton
    internal val textoDevolverAPorRevisar: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Devolver a «Por revisar»",
        )
    }

    // Contenido de un OutlinedButton
    internal val textoCompartir: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Compartir",
        )
    }

    // Contenido de un OutlinedButton
    internal val textoAvisarASoporteNoEntregadas: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Avisar a soporte",
        )
    }
}
