/*
 * Shows a read-only history of one visit, taken from the snapshot stored on the phone, or a short
 * notice when no snapshot exists for the id. The main composable first collects the visit flow
 * keyed by id. Once a visit is present, it collects the crop's stage catalog. It then lays out the
 * type, status, date, stage, objective, summary and numbered findings in a scrolling column above
 * a fixed action bar. Each finding is drawn by a private card, and labeled text goes through a
 * small helper.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.contenedor
import com.brivodex.acoply.campo.dominio.visita.Certeza
import com.brivodex.acoply.campo.dominio.visita.EtapaFenologica
import com.brivodex.acoply.campo.dominio.visita.TipoVisita
import com.brivodex.acoply.campo.dominio.visita.VisitaRemota
import com.brivodex.acoply.campo.ui.LocalColoresNeo
import com.brivodex.acoply.campo.ui.Pildora
import com.brivodex.acoply.campo.ui.instanteLegible

/**
 * Historial de una visita ya conocida: lee por id el snapshot remoto guardado en el teléfono.
 * La etapa fenológica solo se muestra si el catálogo de etapas del cultivo da una etiqueta.
 */
@Composable
fun PantallaHistorialVisita(visitaId: String, vm: CampoViewModel) {
    val contenedor = contenedor()
    val repo = contenedor.repoVisitas

    // Keying remember on visitaId keeps one flow across recompositions and asks the repository
    // again only when the id changes. The value starts as null, so the notice below also appears
    // until the first emission arrives.
    val visitaRemota by remember(visitaId) { repo.remota(visitaId) }
        .collectAsStateWithLifecycle(initialValue = null)
    val remota = visitaRemota

    // This early return skips the stage collection as well. A later non-null emission recomposes
    // past it.
    if (remota == null) {
        Column(Modifier.padding(16.dp)) {
            Text("Esta visita ya no está en el teléfono.")
        }
        return
    }

    // Keyed on the crop, so the catalog is requested again only when the visit's crop changes. It
    // starts as an empty list before the first emission.
    val etapas by remember(remota.cultivo) { repo.etapas(remota.cultivo) }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val neo = LocalColoresNeo.current

    // El cuerpo scrolleable ocupa el espacio restante y la barra de acciones queda fija debajo.
    Column(Modifier.fillMaxSize()) {
    Column(
        Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = TipoVisita.etiquetaDe(remota.tipo),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the exact status "cancelled" shows "Cancelada". Any other value, including
            // null, shows "Completada".
            Pildora(
                texto = if (remota.estado == "cancelled") "Cancelada" else "Completada",
                fondo = MaterialTheme.colorScheme.surfaceVariant,
                tinta = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // With no completion instant, the row holds only the status pill.
            remota.realizadaEl?.let { cuando ->
                Text(
                    "Realizada: ${instanteLegible(cuando)}",
                    color = neo.tenue,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // The stage line is drawn only when the catalog lookup yields a label, so an unknown stage
        // or a catalog that has not loaded yet shows nothing.
        val etapaRemota = EtapaFenologica.etiquetaDe(etapas, remota.etapaFenologica)
        if (etapaRemota != null) {
            Text(
                "Etapa fenológica: $etapaRemota",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Null, empty or whitespace-only text produces no field at all.
        remota.objetivo?.takeIf { it.isNotBlank() }?.let { Dato("Objetivo", it) }
        remota.resumen?.takeIf { it.isNotBlank() }?.let { Dato("Indicaciones para el productor", it) }

        // The title carries the count: three findings give "Hallazgos (3)", and an empty list
        // gives "Sin hallazgos" with no cards below it.
        TituloDeSeccion(
            titulo = if (remota.hallazgos.isEmpty()) "Sin hallazgos"
            else "Hallazgos (${remota.hallazgos.size})",
            ayuda = "Dónde se observó cada uno: el punto que tomó el GPS del teléfono.",
        )
        // Numbering is 1-based, so index 0 is shown as "1.".
        remota.hallazgos.forEachIndexed { i, hallazgo ->
            TarjetaHallazgo(numero = i + 1, remoto = hallazgo)
        }

        Text(
            "El reporte, las fotos y las correcciones de esta visita están en Acoply web.",
            color = neo.tenue,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    BarraDeAcciones {
        BotonPrincipal(texto = "Volver a la huerta", onClick = { vm.atras() }, modifier = Modifier.weight(1f))
    }
    }
}

/**
 * Draws a dim small label above its value in body text.
 */
@Composable
private fun Dato(titulo: String, texto: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(titulo, color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.labelMedium)
        Text(texto, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Un hallazgo del snapshot, a solo lectura. */
@Composable
private fun TarjetaHallazgo(numero: Int, remoto: VisitaRemota.HallazgoRemoto) {
    val neo = LocalColoresNeo.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("$numero.", style = MaterialTheme.typography.titleMedium)
                // A missing severity is passed on as an empty string.
                PildoraSeveridad(remoto.severidad ?: "")
                remoto.categoria?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(remoto.descripcion, style = MaterialTheme.typography.bodyLarge)
            val certeza = Certeza.de(remoto.certeza)
            // When an agent is given, only the certainty label's text before the first " (" is
            // kept, so a label like "X (y)" shows as "X". With no agent, the run branch prints the
            // full label, but only for laboratory confirmation.
            remoto.agenteSospechado?.takeIf { it.isNotBlank() }?.let { agente ->
                Text(
                    "Sospecha: $agente (${certeza.etiqueta.substringBefore(" (")})",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } ?: run {
                if (certeza == Certeza.CONFIRMADO_LABORATORIO) {
                    Text(certeza.etiqueta, style = MaterialTheme.typography.bodyMedium)
                }
            }

            // A missing location becomes "Sin ubicación", and the next line renders it in the dim
            // color.
            val legible = remoto.ubicacion?.let { "Ubicación: ${it.legible()}" } ?: "Sin ubicación"
            val tinta = if (remoto.ubicacion == null) neo.tenue else MaterialTheme.colorScheme.onSurface
            Text(legible, color = tinta, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
