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
    internal val `lambda$1548526234`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Devolver",
        )
    }

    // Contenido de un TextButton
    internal val `lambda$-2097848292`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Cancelar",
        )
    }

    // Contenido sin receptor
    internal val `lambda$1180370529`: @Composable
        (() -> Unit) = {
        Text(
            text = "¿Devolver a «Por revisar»?",
        )
    }

    // Contenido de un TextButton
    internal val `lambda$1807192818`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Apartar",
        )
    }

    // Contenido de un TextButton
    internal val `lambda$438732208`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Cancelar",
        )
    }

    // Contenido de un TextButton
    internal val `lambda$-59515856`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Sí, ponerla ahí",
        )
    }

    // Contenido de un TextButton
    internal val `lambda$-1427976466`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Cancelar",
        )
    }

    // Contenido de un TextButton
    internal val `lambda$1292743721`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Reintentar",
        )
    }

    // Contenido de un TextButton
    internal val `lambda$1824797778`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Entendido",
        )
    }

    // Contenido de un TextButton
    internal val `lambda$1433677783`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Ponerlas en una visita en captura",
        )
    }

    // Contenido de un OutlinedButton
    internal val `lambda$-1204551334`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Avisar a soporte",
        )
    }

    // Contenido vacío, no muestra nada
    internal val `lambda$2072374826`: @Composable
        (() -> Unit) = {
    }

    // Contenido de un TextButton
    internal val `lambda$-236280685`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Reintentar las detenidas",
        )
    }

    // Contenido de un TextButton
    internal val `lambda$619891659`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Cancelar",
        )
    }

    // Contenido de un Button
    internal val `lambda$1449410420`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Sincronizar ahora",
        )
    }

    // Contenido sin receptor
    internal val `lambda$1412559177`: @Composable
        (() -> Unit) = {
        Text(
            text = "¿Ponerla de todos modos?",
        )
    }

    // Contenido de un TextButton
    internal val `lambda$-1541165321`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Devolver a «Por revisar»",
        )
    }

    // Contenido de un OutlinedButton
    internal val `lambda$408617016`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Compartir",
        )
    }

    // Contenido de un OutlinedButton
    internal val `lambda$-1140117777`: @Composable
        (RowScope.() -> Unit) = {
        Text(
            text = "Avisar a soporte",
        )
    }
}
