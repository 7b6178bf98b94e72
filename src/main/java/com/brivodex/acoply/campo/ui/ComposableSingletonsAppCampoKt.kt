/*
 * Holds fixed Compose content as object-level values, so each lambda is built once when the object
 * is initialized and the same instance is reused on every use. None of them reads state or takes
 * parameters; each draws a spinner, an icon or a fixed Spanish label.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the screens in AppCampo.kt.
internal object ComposableSingletonsAppCampoKt {
    internal val cargando: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    internal val iconoAtras: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás")
    }

    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material3 button
     * content, where the plain lambdas in this object cannot be passed.
     */
    internal val textoEntrarDeNuevo: @Composable RowScope.() -> Unit = {
        Text("Entrar de nuevo")
    }

    internal val iconoMasOpciones: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, contentDescription = "Más opciones")
    }

    internal val textoSincronizarAhora: @Composable () -> Unit = {
        Text("Sincronizar ahora")
    }

    internal val textoAcoplyWeb: @Composable () -> Unit = {
        Text("Acoply web")
    }

    internal val textoCerrarSesion: @Composable () -> Unit = {
        Text("Cerrar sesión")
    }

    /**
     * The color is read from MaterialTheme at composition time, so it follows the enclosing
     * theme's error color.
     */
    internal val textoCerrarDeTodosModos: @Composable RowScope.() -> Unit = {
        Text("Cerrar de todos modos", color = MaterialTheme.colorScheme.error)
    }

    internal val textoSincronizarPrimero: @Composable RowScope.() -> Unit = {
        Text("Sincronizar primero")
    }
}
