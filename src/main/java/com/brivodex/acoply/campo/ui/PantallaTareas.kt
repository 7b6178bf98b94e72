package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.AccionDeCampo
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.TareaVista
import com.brivodex.acoply.campo.dominio.esTareaAbierta
import com.brivodex.acoply.campo.dominio.etiquetaEstadoTarea
import com.brivodex.acoply.campo.dominio.opcionesDeEstado
import com.brivodex.acoply.campo.dominio.pideMotivo
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import kotlinx.datetime.LocalDate

/**
 * Las tareas de una huerta: las abiertas en el orden que fijó el asesor y
 * después las cerradas. Quien puede moverlas elige el estado nuevo en la
 * tarjeta; «No se pudo» y la cancelación piden antes un motivo.
 */
@Composable
fun PantallaTareas(huertaId: String, vm: CampoViewModel) {
    // Kept as State, not delegated: the choice handlers read the huerta name when they run.
    val huerta = remember(huertaId) { vm.huerta(huertaId) }.collectAsStateWithLifecycle(null)
    val tareas by remember(huertaId) { vm.tareasDeHuerta(huertaId) }.collectAsStateWithLifecycle(emptyList())
    val permiso = permisoEn(vm, huerta.value?.orgId)
    // Null until the permissions load, so no card is movable before then.
    val mover = permiso?.puede(AccionDeCampo.TAREA, huertaId)
    val esAsesor = permiso?.esAsesorEn(huertaId) == true
    // La tarea y el estado que esperan su motivo.
    val pidiendo = remember { mutableStateOf<Pair<TareaVista, EstadoTarea>?>(null) }
    val abiertas = tareas.filter { esTareaAbierta(it.estado) }
    val cerradas = tareas.filter { !esTareaAbierta(it.estado) }
    val abierta = ItemsContenidoTareasAbiertas(abiertas, esAsesor, mover, vm, huerta, pidiendo)
    val cerrada = ItemsContenidoTareasCerradas(cerradas, esAsesor, mover, vm, huerta, pidiendo)

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = ComposableSingletonsPantallaTareas.notaDeTareas)
        mover?.motivo?.let { item { MotivoDeRol(it) } }
        if (tareas.isEmpty()) {
            item { Text("No hay tareas de esta huerta en el teléfono.", color = LocalColoresNeo.current.tenue) }
        }
        items(
            count = abiertas.size,
            key = ItemsClaveTareasAbiertas({ (it as TareaVista).tarea.id }, abiertas),
            contentType = ItemsTipoTareasAbiertas(ItemsTipoNuloAbiertas, abiertas),
        ) { index -> abierta(this, index) }
        if (cerradas.isNotEmpty()) {
            item { Text("Cerradas", style = MaterialTheme.typography.titleMedium) }
        }
        items(
            count = cerradas.size,
            key = ItemsClaveTareasCerradas({ (it as TareaVista).tarea.id }, cerradas),
            contentType = ItemsTipoTareasCerradas(ItemsTipoNuloCerradas, cerradas),
        ) { index -> cerrada(this, index) }
    }

    pidiendo.value?.let { (vista, estado) ->
        DialogoMotivoTarea(vista, estado, esAsesor, vm, pidiendo, huerta)
    }
}

/**
 * Elige el estado nuevo de una tarea: si pide motivo, abre el diálogo
 * ([pidiendo]); si no, la mueve ya. Sólo el asesor fija la fecha en que se hizo: hoy.
 */
internal fun elegir(
    esAsesor: Boolean,
    vm: CampoViewModel,
    pidiendo: MutableState<Pair<TareaVista, EstadoTarea>?>,
    huerta: State<Huerta?>,
    vista: TareaVista,
    estado: EstadoTarea,
) {
    if (pideMotivo(estado)) {
        pidiendo.value = vista to estado
        return
    }
    val fecha: LocalDate? = if (esAsesor && estado == EstadoTarea.HECHA) vm.hoy() else null
    vm.moverTarea(vista, estado, null, fecha, esAsesor, huerta.value?.nombre)
}

/** Pide el motivo de «No se pudo» o de la cancelación; el error del registro se queda en el diálogo. */
@Composable
private fun DialogoMotivoTarea(
    vista: TareaVista,
    estado: EstadoTarea,
    esAsesor: Boolean,
    vm: CampoViewModel,
    pidiendo: MutableState<Pair<TareaVista, EstadoTarea>?>,
    huerta: State<Huerta?>,
) {
    var motivo by remember(vista, estado) { mutableStateOf("") }
    var error by remember(vista, estado) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { pidiendo.value = null },
        confirmButton = {
            TextButton(
                onClick = {
                    vm.moverTarea(vista, estado, motivo, null, esAsesor, huerta.value?.nombre) { r ->
                        // null means it was queued (or nothing changed): the dialog closes.
                        if (r == null) pidiendo.value = null else error = r
                    }
                },
                content = ComposableSingletonsPantallaTareas.textoGuardar,
            )
        },
        dismissButton = {
            TextButton(onClick = { pidiendo.value = null }, content = ComposableSingletonsPantallaTareas.textoVolver)
        },
        title = {
            Text(if (estado == EstadoTarea.NO_PUDE) "¿Por qué no se pudo?" else "¿Por qué se cancela?")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(vista.tarea.titulo, fontWeight = FontWeight.Medium)
                OutlinedTextField(
                    value = motivo,
                    onValueChange = { motivo = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletonsPantallaTareas.etiquetaMotivo,
                    isError = error != null,
                    supportingText = error?.let { { Text(it) } },
                    minLines = 2,
                )
            }
        },
    )
}

/**
 * Una tarea con su estado: título, detalle, fecha sugerida, motivo y avisos
 * (sin subir, atrasada, rechazada). Si es [movible], debajo van los estados a
 * los que puede pasar; al tocar uno se llama a [enPedirEstado].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TarjetaTareaConEstado(
    tareaVista: TareaVista,
    esAsesor: Boolean,
    movible: Boolean,
    enPedirEstado: (EstadoTarea) -> Unit,
) {
    val neo = LocalColoresNeo.current
    val tarea = tareaVista.tarea
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                when (tareaVista.estado) {
                    EstadoTarea.HECHA -> Pildora(etiquetaEstadoTarea(tareaVista.estado), neo.exitoSuave, neo.exito)
                    EstadoTarea.EN_PROCESO -> Pildora(etiquetaEstadoTarea(tareaVista.estado), neo.avisoSuave, neo.aviso)
                    EstadoTarea.NO_PUDE, EstadoTarea.CANCELADA ->
                        Pildora(etiquetaEstadoTarea(tareaVista.estado), neo.peligroSuave, MaterialTheme.colorScheme.error)
                    EstadoTarea.PENDIENTE -> Pildora(
                        etiquetaEstadoTarea(tareaVista.estado),
                        MaterialTheme.colorScheme.surfaceVariant,
                        MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (tareaVista.sinSubir) {
                    Text("Sin subir", style = MaterialTheme.typography.labelMedium, color = neo.aviso)
                }
            }
            Text(tarea.titulo, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            tarea.detalle?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // A date that does not read as ISO is shown as it came.
            val sugerida = tarea.fechaSugerida?.let { f ->
                "Sugerida: " + (runCatching { fechaLegible(LocalDate.parse(f)) }.getOrNull() ?: f)
            }
            listOfNotNull(tarea.categoria, sugerida).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" · "), color = neo.tenue, style = MaterialTheme.typography.bodySmall)
            }
            if (tareaVista.vencida) {
                Text("Atrasada", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
            }
            tareaVista.motivo?.let { Text("Motivo: $it", style = MaterialTheme.typography.bodySmall) }
            tareaVista.rechazo?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            if (movible) {
                // A cancelled task offers nothing: it is final.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    opcionesDeEstado(tareaVista.estado, esAsesor).forEach { e ->
                        OutlinedButton(onClick = { enPedirEstado(e) }) { Text(etiquetaEstadoTarea(e)) }
                    }
                }
            }
        }
    }
}
