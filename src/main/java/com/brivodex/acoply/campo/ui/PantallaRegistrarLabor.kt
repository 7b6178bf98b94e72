/*
 * Shows a form for recording a field task on one orchard, reading the orchard and the list of task
 * types as flows from the view model. A permission check runs first, and if it yields a reason
 * only that reason is drawn and the form is never composed. Form values live in saveable state,
 * and the date is kept as ISO text that is parsed again on every recomposition. The submit button
 * builds a NuevaLabor from those values and passes it, with the current type list, to
 * vm.registrarLabor. The date dialog converts between that date and UTC-midnight milliseconds.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.AccionDeCampo
import com.brivodex.acoply.campo.dominio.ESTADOS_DE_LABOR
import com.brivodex.acoply.campo.dominio.NuevaLabor
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.atStartOfDayIn
import kotlin.time.Instant

/**
 * Registrar una labor de campo en una huerta. Quien no tiene permiso para
 * registrar labores ve el motivo en lugar del formulario.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PantallaRegistrarLabor(huertaId: String, vm: CampoViewModel) {
    // Keyed on huertaId, so a new flow is requested only when the id changes; the value is null
    // until the first emission, and both the title and the submit button handle that case.
    val huerta by remember(huertaId) { vm.huerta(huertaId) }.collectAsStateWithLifecycle(null)
    // Los tipos de labor se bajan al sincronizar; mientras tanto la lista está vacía.
    val tiposDisponibles by remember(vm) { vm.tiposDeLabor() }
        .collectAsStateWithLifecycle(emptyList())

    // Read once into a local so that the permission lookup works on a single snapshot of the
    // delegated state.
    val h = huerta
    // Sin permiso para la labor se muestra solo el motivo.
    val decision = permisoEn(vm, h?.orgId)?.puede(AccionDeCampo.LABOR, huertaId)
    // The early return comes before every rememberSaveable below, so the form's state is dropped
    // while a reason is shown and starts fresh if the reason goes away. A null decision or a null
    // motivo both fall through to the form.
    decision?.motivo?.let { texto ->
        MotivoDeRol(texto, Modifier.padding(16.dp))
        return
    }

    // An empty string means no type has been chosen, and the submit button stays disabled until a
    // row sets one.
    var tipoSeleccionado by rememberSaveable { mutableStateOf("") }
    var notas by rememberSaveable { mutableStateOf("") }
    var fechaTexto by rememberSaveable { mutableStateOf(vm.hoy().toString()) }
    // A status chip shows as selected only when its entry equals this string exactly.
    var estado by rememberSaveable { mutableStateOf("Completado") }
    // Por defecto, el nombre de quien captura.
    var capturadoPor by rememberSaveable { mutableStateOf(vm.nombreDeQuienCaptura() ?: "") }
    // Uses plain remember rather than rememberSaveable, so an open dialog is closed again after
    // the activity is recreated.
    var mostrarSelectorFecha by remember { mutableStateOf(false) }
    // LocalDate.parse throws on malformed text; here the text is only written from
    // vm.hoy().toString() and from LocalDate.toString() in the dialog.
    val fechaLabor = LocalDate.parse(fechaTexto)

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            huerta?.nombre ?: "…",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )

        // Tipo de labor como grupo de opciones de radio.
        Text("Tipo de labor", style = MaterialTheme.typography.titleSmall)
        // With no types loaded, the radio group below is empty, so nothing can be chosen and the
        // submit button stays disabled.
        if (tiposDisponibles.isEmpty()) {
            val colores = LocalColoresNeo.current
            Aviso(
                "Todavía no se bajan los tipos de labor. Sincroniza una vez con señal.",
                colores.avisoSuave,
                colores.aviso,
            )
        }
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            tiposDisponibles.forEach { tipo ->
                val seleccionado = tipoSeleccionado == tipo
                // The whole row is the selectable target, with a minimum height of 48dp and the
                // radio role, which is why the RadioButton itself takes a null onClick.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = seleccionado,
                            onClick = { tipoSeleccionado = tipo },
                            role = Role.RadioButton,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // A null onClick keeps the button from becoming a second click or focus target
                    // on top of the row.
                    RadioButton(selected = seleccionado, onClick = null)
                    Text(
                        text = tipo,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(start = 12.dp),
                    )
                }
            }
        }

        OutlinedTextField(
            value = notas,
            onValueChange = { notas = it },
            modifier = Modifier.fillMaxWidth().visibleConTeclado(),
            label = { Text("Notas de la labor (opcional)") },
            minLines = 3,
        )

        // Fecha por calendario gráfico.
        OutlinedButton(onClick = { mostrarSelectorFecha = true }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.DateRange, contentDescription = null)
            Text("  Fecha de la labor: ${fechaLegible(fechaLabor)}")
        }

        Text("Estado", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the selected chip gets the check icon; every other chip passes null as its
            // leading icon.
            ESTADOS_DE_LABOR.forEach { e ->
                FilterChip(
                    selected = estado == e,
                    onClick = { estado = e },
                    label = { Text(e) },
                    leadingIcon = if (estado == e) {
                        { Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp)) }
                    } else {
                        null
                    },
                )
            }
        }

        OutlinedTextField(
            value = capturadoPor,
            onValueChange = { capturadoPor = it },
            modifier = Modifier.fillMaxWidth().visibleConTeclado(),
            label = { Text("Capturado por") },
            singleLine = true,
        )

        // The click guard repeats the enabled check, so that NuevaLabor always receives a non-null
        // orchard, even if the state changed between composition and the click.
        Button(
            onClick = {
                val cual = huerta ?: return@Button
                vm.registrarLabor(
                    NuevaLabor(
                        huerta = cual,
                        tipo = tipoSeleccionado,
                        detalle = notas,
                        fecha = fechaLabor,
                        estado = estado,
                        responsable = capturadoPor,
                    ),
                    tiposDisponibles,
                )
            },
            enabled = huerta != null && tipoSeleccionado.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text("Registrar labor") }
    }

    if (mostrarSelectorFecha) {
        // The state is created only while the dialog is open, so each opening starts from the
        // current fechaLabor. Because the picker works in UTC milliseconds, converting at UTC
        // midnight and back with TimeZone.UTC gives the same calendar day in both directions.
        val pickerLabor = rememberDatePickerState(
            initialSelectedDateMillis = fechaLabor
                .atStartOfDayIn(TimeZone.UTC)
                .toEpochMilliseconds(),
        )
        // Confirming with nothing selected (null millis) keeps the previous date and just closes
        // the dialog.
        DatePickerDialog(
            onDismissRequest = { mostrarSelectorFecha = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerLabor.selectedDateMillis?.let { milis ->
                        fechaTexto = Instant.fromEpochMilliseconds(milis)
                            .toLocalDateTime(TimeZone.UTC).date.toString()
                    }
                    mostrarSelectorFecha = false
                }) { Text("Aceptar") }
            },
            dismissButton = {
                TextButton(onClick = { mostrarSelectorFecha = false }) {
                    Text("Cancelar")
                }
            },
        ) { DatePicker(state = pickerLabor) }
    }
}
