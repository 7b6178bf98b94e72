/*
 * Holds the fixed UI pieces for the task screen as single shared values that are reused instead of
 * rebuilt. The header note uses a LazyItemScope receiver so it can be placed as a lazy-list item.
 * It takes its color from LocalColoresNeo, so it follows whatever the nearest provider supplies.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPantallaTareas {
  /** Nota del encabezado de la lista de tareas, en el color tenue del tema. */
  internal val notaDeTareas: (@Composable LazyItemScope.() -> Unit) = @Composable {
    // The two literals are joined into one string.
    Text(text = "Las tareas las deja el asesor en la visita o en Acoply web. Aquí se marcan sin "
    		+ "señal; al subir, la base decide y una tarea hecha entra sola a la bitácora.",
    	style = MaterialTheme.typography.bodySmall,
    	color = LocalColoresNeo.current.tenue)
  }

  internal val textoGuardar: (@Composable (RowScope.() -> Unit)) = @Composable {
    Text(text = "Guardar")
  }

  internal val textoVolver: (@Composable (RowScope.() -> Unit)) = @Composable {
    Text(text = "Volver")
  }

  /**
   * Unlike the button texts it has no receiver, so it fits label slots typed () -> Unit.
   */
  internal val etiquetaMotivo: (@Composable () -> Unit) = @Composable {
    Text(text = "Motivo")
  }
}
