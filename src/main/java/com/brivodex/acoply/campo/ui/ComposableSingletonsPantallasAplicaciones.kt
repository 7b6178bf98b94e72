/*
 * Holds fixed pieces of the applications screens' UI (button labels with icons, list headers,
 * empty-state and notice texts, field labels and dialog captions) as top-level composable lambdas,
 * so each is built once and the same instance can be passed as slot content every time. The
 * receiver type shows where each one fits: RowScope ones go inside button-style rows,
 * LazyItemScope ones are lazy-list items, and plain ones fill label, placeholder, title or icon
 * slots. Several read LocalColoresNeo.current, so they take whatever colours the nearest provider
 * supplies when they compose.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has a null contentDescription, so it is decorative and only the text is announced. The
 * leading spaces in the label stand in for a spacer between icon and text.
 */
internal val textoRegistrarAplicacion: @Composable RowScope.() -> Unit =
// PantallasAplicaciones.kt:195
    {
        Icon(Icons.Filled.Add, null)
        Text("  Registrar aplicación", style = MaterialTheme.typography.titleMedium)
    }

/**
 * Stacks the title and a muted hint 2.dp apart. The hint's colour comes from LocalColoresNeo at
 * composition time.
 */
internal val encabezadoAplicaciones: @Composable LazyItemScope.() -> Unit =
// PantallasAplicaciones.kt:201
    {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Aplicaciones", style = MaterialTheme.typography.titleMedium)
            Text(
                "Las del último año y las que siguen en carencia. La bitácora de inocuidad completa está en Acoply web.",
                color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall
            )
        }
    }

/**
 * Empty-state item for the list, drawn in the same muted colour as the hints.
 */
internal val sinAplicaciones: @Composable LazyItemScope.() -> Unit =
// PantallasAplicaciones.kt:210
    {
        Text(
            "No hay aplicaciones de esta huerta en el teléfono.",
            color = LocalColoresNeo.current.tenue
        )
    }

/**
 * Disclaimer list item in bodySmall with the muted colour, so it reads as secondary to the list
 * entries.
 */
internal val avisoHerramientaDeApoyo: @Composable LazyItemScope.() -> Unit =
// PantallasAplicaciones.kt:212
    {
        Text(
            "Herramienta de apoyo. No sustituye asesoría agronómica ni regulatoria. Verifica el PHI (etiqueta) y los LMR vigentes del país destino. No mide residuos ni certifica conformidad.",
            color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall
        )
    }

/**
 * Same icon and label as textoRegistrarAplicacion but in titleSmall, for a more compact row.
 */
internal val textoRegistrarAplicacionChico: @Composable RowScope.() -> Unit =
// PantallasAplicaciones.kt:135
    {
        Icon(Icons.Filled.Add, null)
        Text("  Registrar aplicación", style = MaterialTheme.typography.titleSmall)
    }

/**
 * The catalogue option carries a search icon. Its counterpart textoFueraDelCatalogo is plain text.
 */
internal val textoDelCatalogo: @Composable RowScope.() -> Unit =
// PantallasAplicaciones.kt:429
    {
        Icon(Icons.Filled.Search, null)
        Text("  Del catálogo")
    }

internal val textoFueraDelCatalogo: @Composable RowScope.() -> Unit =
// PantallasAplicaciones.kt:434
    {
        Text("Fuera del catálogo")
    }

internal val etiquetaNotas: @Composable () -> Unit =
// PantallasAplicaciones.kt:480
    {
        Text("Notas (opcional)")
    }

internal val textoGuardarEnElTelefono: @Composable RowScope.() -> Unit =
// PantallasAplicaciones.kt:496
    {
        Text("Guardar en el teléfono", style = MaterialTheme.typography.titleMedium)
    }

internal val textoDescartar: @Composable RowScope.() -> Unit =
// PantallasAplicaciones.kt:498
    {
        Text("Descartar")
    }

/**
 * Field label, paired with ejemploIngredientesActivos as the example text.
 */
internal val etiquetaIngredientesActivos: @Composable () -> Unit =
// PantallasAplicaciones.kt:545
    {
        Text("Ingredientes activos")
    }

internal val ejemploIngredientesActivos: @Composable () -> Unit =
// PantallasAplicaciones.kt:546
    {
        Text("Ej.: Azoxistrobina, Difenoconazol")
    }

/**
 * Renders nothing. Passing it fills a composable parameter while leaving that slot visibly empty.
 */
internal val sinBotonConfirmar: @Composable () -> Unit =
// PantallasAplicaciones.kt:673
    { }

/**
 * Same content as textoCancelarFecha but a separate value, so each dialog can change its own
 * caption.
 */
internal val textoCancelarCatalogo: @Composable RowScope.() -> Unit =
// PantallasAplicaciones.kt:674
    {
        Text("Cancelar")
    }

internal val tituloCatalogo: @Composable () -> Unit =
// PantallasAplicaciones.kt:639
    {
        Text("Producto del catálogo")
    }

internal val etiquetaBuscarProducto: @Composable () -> Unit =
// PantallasAplicaciones.kt:645
    {
        Text("Buscar por nombre o ingrediente")
    }

/**
 * The 8.dp padding keeps the no-match message off the list edges.
 */
internal val ningunProductoCoincide: @Composable LazyItemScope.() -> Unit =
// PantallasAplicaciones.kt:650
    {
        Text("Ningún producto coincide.", modifier = Modifier.padding(8.dp))
    }

/**
 * Check icon with no description, shown as the selected-state marker.
 */
internal val iconoMercadoElegido: @Composable () -> Unit =
// PantallasAplicaciones.kt:696
    {
        Icon(Icons.Filled.Check, null)
    }

internal val textoAceptarFecha: @Composable RowScope.() -> Unit =
// PantallasAplicaciones.kt:756
    {
        Text("Aceptar")
    }

internal val textoCancelarFecha: @Composable RowScope.() -> Unit =
// PantallasAplicaciones.kt:758
    {
        Text("Cancelar")
    }
