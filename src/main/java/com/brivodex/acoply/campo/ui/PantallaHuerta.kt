/*
 * Shows one huerta as a lazy list. A header comes first. The labor, tasks, applications and visits
 * items follow, but only once both the huerta and its permissions are known. The list ends with
 * one row per capture from this phone. Data comes from view-model flows that are collected with
 * lifecycle awareness, and every button navigates by calling vm.ir with a destination. FilaCaptura
 * draws a single capture as a card: a state pill, summary, type and time, an optional note, and
 * then the caller's content.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.Pantalla
import com.brivodex.acoply.campo.PantallaAplicacionesYTareas
import com.brivodex.acoply.campo.dominio.AccionDeCampo
import com.brivodex.acoply.campo.dominio.CapturaVista
import com.brivodex.acoply.campo.dominio.EstadoCaptura
import com.brivodex.acoply.campo.dominio.ResumenCarencia
import com.brivodex.acoply.campo.ui.visita.SeccionVisitasDeHuerta

/**
 * Ficha de una huerta: sus datos, la entrada a labores, tareas y aplicaciones,
 * sus visitas y lo capturado en ella.
 */
@Composable
fun PantallaHuerta(id: String, vm: CampoViewModel) {
    // remember(id) keeps one flow across recompositions and asks the view model again only when id
    // changes; huerta reads null until the first value arrives.
    val huerta by remember(id) { vm.huerta(id) }.collectAsStateWithLifecycle(null)
    // Captures start as an empty list, so the heading below says nothing was captured until the
    // real list is delivered.
    val capturas by remember(id) { vm.capturasDeHuerta(id) }.collectAsStateWithLifecycle(emptyList())
    val aplicaciones by remember(id) { vm.aplicacionesDeHuerta(id) }.collectAsStateWithLifecycle(emptyList())
    // Only the session's usuarioId is read from it, and it goes to the visits section.
    val ui by vm.ui.collectAsStateWithLifecycle()
    // A local copy lets the nullable delegate be smart-cast below.
    val h = huerta
    // While the huerta is loading, null is passed as orgId; a null permiso keeps every action item
    // out of the list.
    val permiso = permisoEn(vm, h?.orgId)
    // Built from this recomposition's capturas and called with the item scope and an index for
    // each capture row.
    val celda = PantallaHuertaCelda(capturas)

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An ellipsis is the title while huerta is null.
                Text(h?.nombre ?: "…", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                h?.let {
                    // Null fields are dropped, and the line is left out when none remain; for
                    // example, codigo "A1" and cultivo "Aguacate" with no variedad or region give
                    // "A1 · Aguacate".
                    listOfNotNull(it.codigo, it.cultivo, it.variedad, it.region).takeIf { l -> l.isNotEmpty() }?.let { l ->
                        Text(l.joinToString(" · "), color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // The actions wait for the huerta and the permissions, so nothing is offered before it is
        // known whether the role allows it.
        if (h != null && permiso != null) {
            item {
                // permiso.puede for LABOR on this huerta goes to AccionPorRol, and the habilitado
                // it passes back decides whether the button is enabled.
                AccionPorRol(permiso.puede(AccionDeCampo.LABOR, id)) { habilitado ->
                    Button(
                        onClick = { vm.ir(Pantalla.RegistrarLabor(id)) },
                        enabled = habilitado,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Registrar labor") }
                }
            }
            item {
                // Opening the tasks has no role check of its own.
                OutlinedButton(
                    onClick = { vm.ir(PantallaAplicacionesYTareas.Tareas(id)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Tareas") }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Aplicaciones", style = MaterialTheme.typography.titleMedium)
                    // Carencia de la huerta según sus aplicaciones; sin aplicaciones no hay nada que resumir.
                    if (aplicaciones.isNotEmpty()) {
                        // Each application pairs its fechaAplicacion with its fechaSegura, and
                        // vm.hoy() is the day the carencia summary is measured against.
                        val resumen = ResumenCarencia.de(aplicaciones.map { it.fechaAplicacion to it.fechaSegura }, vm.hoy())
                        Text(
                            "${cuantos(resumen.total, "aplicación", "aplicaciones")} · ${resumen.etiqueta}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Same gating as the labor button, but for APLICACION.
                    AccionPorRol(permiso.puede(AccionDeCampo.APLICACION, id)) { habilitado ->
                        Button(
                            onClick = { vm.ir(PantallaAplicacionesYTareas.RegistrarAplicacion(id)) },
                            enabled = habilitado,
                            modifier = Modifier.fillMaxWidth(),
                            content = textoRegistrarAplicacionChico,
                        )
                    }
                    OutlinedButton(
                        onClick = { vm.ir(PantallaAplicacionesYTareas.Aplicaciones(id)) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Ver aplicaciones") }
                }
            }
            // Receives the non-null huerta and the resolved permiso, so the visits also wait for
            // both.
            item { SeccionVisitasDeHuerta(h, ui.sesion.usuarioId, vm, permiso) }
        }
        item {
            Text(
                if (capturas.isEmpty()) "Nada capturado en esta huerta desde este teléfono." else "Capturas de esta huerta",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Keying rows by clientUuid keeps each row tied to its capture when the list changes; the
        // key and content type are looked up by index into capturas.
        items(
            count = capturas.size,
            key = PantallaHuertaClave({ c: CapturaVista -> c.clientUuid }, capturas),
            contentType = PantallaHuertaTipo(PantallaHuertaSinTipo, capturas),
        ) { index -> celda(this, index) }
    }
}

/**
 * Una captura del teléfono: su resumen, qué es y cuándo se capturó, en qué punto
 * de la subida está y, si el servidor la rechazó, por qué. [contenido] va debajo.
 */
@Composable
fun FilaCaptura(vista: CapturaVista, contenido: @Composable ColumnScope.() -> Unit = {}) {
    val neo = LocalColoresNeo.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each upload state gets its own label and colour pair; a rejected capture takes the
            // theme's error colour for its text.
            when (vista.estado) {
                EstadoCaptura.SIN_SUBIR -> Pildora("Sin subir", neo.avisoSuave, neo.aviso)
                EstadoCaptura.SUBIDA -> Pildora("Subida", neo.exitoSuave, neo.exito)
                EstadoCaptura.POR_REVISAR -> Pildora("Por revisar", neo.peligroSuave, MaterialTheme.colorScheme.error)
            }
            Text(vista.resumen, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            // Type title and capture instant, joined by a middle dot, in the faint colour.
            Text(
                tituloTipo(vista.kind) + " · " + instanteLegible(vista.capturadaEn),
                color = neo.tenue,
                style = MaterialTheme.typography.bodySmall,
            )
            // For a rejected capture the note is the server's reason; otherwise it is the last
            // upload error, if any.
            vista.nota?.let {
                // The error colour is used only for POR_REVISAR; any other note is shown faint.
                Text(
                    it,
                    color = if (vista.estado == EstadoCaptura.POR_REVISAR) MaterialTheme.colorScheme.error else neo.tenue,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The caller's content goes last, inside the same padding and spacing.
            contenido()
        }
    }
}
