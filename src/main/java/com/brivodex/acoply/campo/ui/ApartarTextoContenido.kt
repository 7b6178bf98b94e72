/*
 * Label for the set-aside action, worded by the capture's kind.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brivodex.acoply.campo.dominio.CapturaVista

internal class ApartarTextoContenido(private val vista: CapturaVista) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only kind "tarea.estado" gets the change wording; any other kind gets the visit wording.
        Text(if (vista.kind == "tarea.estado") "Apartar este cambio y lo que depende de él"
            else "Apartar esta visita y lo que depende de ella")
    }
}
