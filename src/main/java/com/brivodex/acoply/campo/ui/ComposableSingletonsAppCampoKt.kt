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
    /**
     * Each value is built once, when the object is first used, so every caller shares the same
     * instance. None of them capture state, which is what lets one instance serve every use.
     */
    internal val `lambda$-24757729`: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    internal val `lambda$684871317`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás")
    }

    internal val `lambda$1394521780`: @Composable RowScope.() -> Unit = {
        Text("Entrar de nuevo")
    }

    internal val `lambda$-1693323402`: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, contentDescription = "Más opciones")
    }

    internal val `lambda$-781941331`: @Composable () -> Unit = {
        Text("Sincronizar ahora")
    }

    internal val `lambda$-1267070764`: @Composable () -> Unit = {
        Text("Acoply web")
    }

    internal val `lambda$-217201549`: @Composable () -> Unit = {
        Text("Cerrar sesión")
    }

    /**
     * Reads the error color from MaterialTheme while composing, so it follows the current theme
     * rather than a fixed color.
     */
    internal val `lambda$272430550`: @Composable RowScope.() -> Unit = {
        Text("Cerrar de todos modos", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-675621416`: @Composable RowScope.() -> Unit = {
        Text("Sincronizar primero")
    }
}
