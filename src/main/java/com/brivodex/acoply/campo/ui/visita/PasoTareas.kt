/*
 * Renders the visit step where the producer's tasks are listed, edited and removed, plus a
 * reusable date selector. PasoTareas reads the draft tasks from VisitaLocal and the labor types
 * flow from CampoViewModel, then draws one TarjetaTarea per task. Each card sends every field
 * change through VisitaViewModel.editar, naming the task by its clientUuid, so the draft is
 * rebuilt from copies of the task rather than changed in place. Menu, dialog and detail visibility
 * are local UI state kept inside each card. SelectorDeFecha converts between ISO date strings and
 * the DatePicker's epoch milliseconds, using UTC both ways.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.dominio.visita.TareaBorrador
import com.brivodex.acoply.campo.dominio.visita.VisitaLocal
import com.brivodex.acoply.campo.ui.fechaLegible
import com.brivodex.acoply.campo.ui.LocalColoresNeo
import com.brivodex.acoply.campo.visita.VisitaViewModel
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.LocalDate
import kotlin.time.Instant

/**
 * Tareas para el productor.
 *
 * Cada tarea lleva título, fecha sugerida opcional y un tipo de labor
 * opcional elegido de los tipos que ofrece [CampoViewModel.tiposDeLabor].
 */
@Composable
fun PasoTareas(
    v: VisitaLocal,
    editable: Boolean,
    visitaVm: VisitaViewModel,
    vm: CampoViewModel,
) {
    // remember(vm) keeps the same flow across recompositions, so collection is not restarted each
    // time. Until the first emission the list is empty, so the type menu offers only "Sin
    // clasificar".
    val tipos by remember(vm) { vm.tiposDeLabor() }.collectAsStateWithLifecycle(emptyList())

    TituloDeSeccion(
        "Tareas para el productor",
        "Una por renglón, como se le dictaría en la parcela. Las palomea desde su enlace y, al marcarse hechas, entran a la bitácora.",
    )

    // Shown only for an empty task list; the add buttons below still appear when editable.
    if (v.borrador.tareas.isEmpty()) {
        Text("Sin tareas.", color = LocalColoresNeo.current.tenue)
    }

    // The index feeds only the 1-based label, so i = 0 gives "Tarea 1". Edits and removal go by
    // clientUuid, not by position.
    v.borrador.tareas.forEachIndexed { i, tarea ->
        TarjetaTarea(
            i = i,
            tarea = tarea,
            tipos = tipos,
            editable = editable,
            visitaVm = visitaVm,
        )
    }

    // Adding tasks and opening the tank mix screen are offered only while the visit is editable.
    // The mix screen is reached through the visit's id.
    if (editable) {
        BotonPrincipal("Agregar tarea", { visitaVm.agregarTarea() }, Modifier.fillMaxWidth())
        BotonSecundario(
            "Armar mezcla de tanque",
            { vm.ir(PantallaDeVisita.Mezcla(v.id)) },
            Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun TarjetaTarea(
    i: Int,
    tarea: TareaBorrador,
    tipos: List<String>,
    editable: Boolean,
    visitaVm: VisitaViewModel,
) {
    // Wraps a single-task change for editar, passing it to the draft's conTarea together with this
    // task's clientUuid.
    fun editar(cambio: (TareaBorrador) -> TareaBorrador) =
        visitaVm.editar { b -> b.conTarea(tarea.clientUuid, cambio) }

    // El detalle arranca escondido salvo que la tarea ya lo traiga.
    val conDetalle = rememberSaveable(tarea.clientUuid) { mutableStateOf(tarea.detalle.isNotBlank()) }
    // Plain remember, so the open menu is not kept across a saved-state restore, unlike
    // conDetalle.
    val menuTipo = remember { mutableStateOf(false) }
    // Set by "Quitar" and cleared by either dialog button or by dismissing the dialog.
    val confirmarQuitar = remember { mutableStateOf(false) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The clave joins clientUuid and field name, so the title and detail fields of one
            // task never share a key.
            CampoTexto(
                valor = tarea.titulo,
                alCambiar = { t -> editar { it.copy(titulo = t) } },
                etiqueta = "Tarea ${i + 1}",
                lineas = 2,
                placeholder = "Qué tiene que hacer. P. ej. «Aplicar foliar de zinc en el lote alto»",
                habilitado = editable,
                clave = "${tarea.clientUuid}-titulo",
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both children take weight 1f, so the date button and the type button split the
                // row in equal halves.
                SelectorDeFecha(
                    fechaIso = tarea.fechaSugerida,
                    alElegir = { f -> editar { it.copy(fechaSugerida = f) } },
                    modifier = Modifier.weight(1f),
                    habilitado = editable,
                )

                Box(Modifier.weight(1f)) {
                    OutlinedButton(
                        onClick = { menuTipo.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = editable,
                    ) {
                        // An empty category reads as "Sin clasificar", matching the empty string
                        // the first menu item stores.
                        Text(tarea.categoria.ifEmpty { "Sin clasificar" }, maxLines = 1)
                    }
                    DropdownMenu(
                        expanded = menuTipo.value,
                        onDismissRequest = { menuTipo.value = false },
                    ) {
                        // Picking "Sin clasificar" writes an empty category instead of removing
                        // the field.
                        DropdownMenuItem(
                            text = { Text("Sin clasificar") },
                            onClick = {
                                menuTipo.value = false
                                editar { it.copy(categoria = "") }
                            },
                        )
                        // Every option closes the menu first, then stores the type's text as the
                        // category.
                        tipos.forEach { tipo ->
                            DropdownMenuItem(
                                text = { Text(tipo) },
                                onClick = {
                                    menuTipo.value = false
                                    editar { it.copy(categoria = tipo) }
                                },
                            )
                        }
                    }
                }
            }

            // Once shown, the detail field stays visible, because no control sets conDetalle back
            // to false. Its text stays in the draft either way.
            if (conDetalle.value) {
                CampoTexto(
                    valor = tarea.detalle,
                    alCambiar = { t -> editar { it.copy(detalle = t) } },
                    etiqueta = "Detalle",
                    lineas = 3,
                    placeholder = "Dosis, cómo aplicarlo, cómo se sabe que quedó bien.",
                    habilitado = editable,
                    clave = "${tarea.clientUuid}-detalle",
                )
            }

            if (editable) {
                Row {
                    // "Agregar detalle" disappears once pressed, since it only flips conDetalle to
                    // true.
                    if (!conDetalle.value) {
                        TextButton(onClick = { conDetalle.value = true }) { Text("Agregar detalle") }
                    }
                    TextButton(onClick = { confirmarQuitar.value = true }) { Text("Quitar") }
                }
            }
        }
    }

    // The task is removed only from the confirm button. A blank title is shown as "Tarea sin
    // título" so the dialog never has empty text.
    if (confirmarQuitar.value) {
        AlertDialog(
            onDismissRequest = { confirmarQuitar.value = false },
            title = { Text("¿Quitar esta tarea?") },
            text = { Text(tarea.titulo.ifBlank { "Tarea sin título" }) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmarQuitar.value = false
                        visitaVm.quitarTarea(tarea.clientUuid)
                    },
                ) { Text("Quitar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarQuitar.value = false }) { Text("Cancelar") }
            },
        )
    }
}

/**
 * Selector de fecha de la tarea.
 *
 * La fecha viaja como ISO (`AAAA-MM-DD`); el selector de Material trabaja en
 * milisegundos, que aquí se cruzan en UTC.
 */
@Composable
fun SelectorDeFecha(
    fechaIso: String,
    alElegir: (String) -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    vacio: String = "Sin fecha",
) {
    // Controls whether the DatePickerDialog is composed.
    val abierto = remember { mutableStateOf(false) }
    // A blank or malformed string gives null instead of throwing. For example, "" gives null, so
    // the button shows vacio and the picker opens with nothing selected.
    val fecha = runCatching { LocalDate.parse(fechaIso) }.getOrNull()

    OutlinedButton(
        onClick = { abierto.value = true },
        modifier = modifier,
        enabled = habilitado,
    ) {
        Text(fecha?.let { "Para el ${fechaLegible(it)}" } ?: vacio, maxLines = 1)
    }

    // Returning here drops the picker state from composition while the dialog is closed. Each
    // opening therefore creates fresh state from the current fechaIso.
    if (!abierto.value) return

    val estado =
        rememberDatePickerState(
            initialSelectedDateMillis = fecha?.atStartOfDayIn(TimeZone.UTC)?.toEpochMilliseconds(),
        )

    DatePickerDialog(
        onDismissRequest = { abierto.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    estado.selectedDateMillis?.let { ms ->
                        alElegir(
                            Instant
                                .fromEpochMilliseconds(ms)
                                .toLocalDateTime(TimeZone.UTC)
                                .date
                                .toString(),
                        )
                    }
                    abierto.value = false
                },
            ) { Text("Listo") }
        },
        dismissButton = {
            Row {
                // "Quitar" sends an empty string, which parses to null here, so the button falls
                // back to vacio.
                TextButton(onClick = { alElegir("") ; abierto.value = false }) { Text("Quitar") }
                // "Cancelar" closes the dialog without reporting anything, leaving the stored date
                // as it was.
                TextButton(onClick = { abierto.value = false }) { Text("Cancelar") }
            }
        },
    ) {
        DatePicker(state = estado)
    }
}
