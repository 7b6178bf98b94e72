/*
 * Provides six fixed Spanish button labels, each created once and reused. All six take a RowScope
 * receiver, matching Material3 button content slots.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button contents used by the notices in AvisosDeCampo.kt.
internal object ComposableSingletonsAvisosDeCampoKt {
    internal val textoVerlas: @Composable RowScope.() -> Unit = {
        Text("Verlas")
    }

    internal val textoEntendido: @Composable RowScope.() -> Unit = {
        Text("Entendido")
    }

    internal val textoSubirlasAhora: @Composable RowScope.() -> Unit = {
        Text("Subirlas ahora")
    }

    internal val textoActualizar: @Composable RowScope.() -> Unit = {
        Text("Actualizar")
    }

    /**
     * Same text as textoSincronizarAhora in the AppCampo object, but with a RowScope receiver, so
     * the two fit different slots.
     */
    internal val textoSincronizarAhora: @Composable RowScope.() -> Unit = {
        Text("Sincronizar ahora")
    }

    internal val textoRevisarLaVersionAnterior: @Composable RowScope.() -> Unit = {
        Text("Revisar la versión anterior")
    }
}
