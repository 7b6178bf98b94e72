package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button contents used by the notices in AvisosDeCampo.kt.
internal object ComposableSingletonsAvisosDeCampoKt {
    /**
     * The RowScope receiver fits a button's content slot. Each label is fixed text.
     */
    internal val `lambda$-1535382769`: @Composable RowScope.() -> Unit = {
        Text("Verlas")
    }

    internal val `lambda$232511423`: @Composable RowScope.() -> Unit = {
        Text("Entendido")
    }

    internal val `lambda$-1064930445`: @Composable RowScope.() -> Unit = {
        Text("Subirlas ahora")
    }

    internal val `lambda$-457510782`: @Composable RowScope.() -> Unit = {
        Text("Actualizar")
    }

    /**
     * This has the same text as the AppCampo menu label, but the () -> Unit version there cannot
     * fill a RowScope slot.
     */
    internal val `lambda$-1403902090`: @Composable RowScope.() -> Unit = {
        Text("Sincronizar ahora")
    }

    internal val `lambda$-1812288065`: @Composable RowScope.() -> Unit = {
        Text("Revisar la versión anterior")
    }
}
