/*
 * Holds the fixed pieces of UI for registering a labor (field labels, a check icon and button
 * texts) as single shared values. Each one is built once and the same instance is handed to any
 * slot that asks for it. None of them takes parameters.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPantallaRegistrarLabor {
  internal val etiquetaQueSeHizo: @Composable (() -> Unit) = @Composable {
    Text(text = "Qué se hizo")
  }

  /**
   * contentDescription is null, so screen readers skip this check icon; any meaning it carries has
   * to come from the text around it.
   */
  internal val iconoElegido: @Composable (() -> Unit) = @Composable {
    Icon(imageVector = Icons.Filled.Check, contentDescription = null)
  }

  internal val etiquetaResponsable: @Composable (() -> Unit) = @Composable {
    Text(text = "Responsable (opcional)")
  }

  /**
   * Its RowScope receiver matches slots typed RowScope.() -> Unit, such as Material3 Button
   * content. The titleMedium style makes it larger than the plain button texts.
   */
  internal val textoGuardarEnElTelefono: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Guardar en el teléfono", style = MaterialTheme.typography.titleMedium)
  }

  internal val textoAceptar: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Aceptar")
  }

  internal val textoCancelar: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Cancelar")
  }
}
