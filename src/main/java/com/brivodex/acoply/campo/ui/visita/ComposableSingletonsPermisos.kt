package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composables singleton de la pantalla de permisos: labels de los botones
 * de acción y el texto del diálogo de permiso negado.
 */

internal val continuarLabel: @Composable RowScope.() -> Unit = { Text("Continuar") }

/**
 * The RowScope receiver fits a Material3 Button content slot, and as top-level vals each lambda
 * stays one instance across recompositions.
 */
internal val ahoraNoLabel: @Composable RowScope.() -> Unit = { Text("Ahora no") }

internal val abrirAjustesLabel: @Composable RowScope.() -> Unit = { Text("Abrir ajustes") }

internal val cerrarLabel: @Composable RowScope.() -> Unit = { Text("Cerrar") }

/**
 * Without a RowScope receiver, this fits a plain slot such as a dialog's text.
 */
internal val permisoNegadoText: @Composable () -> Unit = {
    Text(
        "El permiso quedó negado en este teléfono. Para usarlo, actívalo en " +
            "Ajustes → Aplicaciones → Acoply → Permisos.",
    )
}
