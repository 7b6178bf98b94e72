/*
 * Builds the item-content lambda for a lazy list of Insumo entries. For a row index it lays out a
 * full-width clickable column and then a divider. Tapping the column passes that row's Insumo to
 * alElegir. The index must lie within items, or items[index] throws.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivodex.acoply.campo.dominio.Insumo

// Fila del catálogo: nombre comercial, ingredientes activos y PHI; al tocarla se elige el insumo.
fun dialogoCatalogoItem(
    items: List<Insumo>,
    alElegir: (Insumo) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val insumo = items[index]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { alElegir(insumo) }
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The name sits on the top line of the row, in semibold bodyLarge.
        Text(
            text = insumo.nombreComercial,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Parts are joined with a middle dot, and blank ingredient text is dropped. For example,
        // ["A","B"] with phiDias 7 gives "A, B · PHI 7 d", while no ingredients and a null phiDias
        // give only "Sin PHI registrado". The PHI part is never null, so this line is never empty.
        Text(
            text = listOfNotNull(
                insumo.ingredientesActivos.joinToString(", ").takeIf { it.isNotBlank() },
                insumo.phiDias?.let { "PHI $it d" } ?: "Sin PHI registrado",
            ).joinToString(" \u00b7 "),
            color = LocalColoresNeo.current.tenue,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    HorizontalDivider()
}
