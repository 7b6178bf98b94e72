/*
 * Shows one photo of a field visit, where the visit and its situation come from a per-visit view
 * model and the photo row comes from its own repository flow. Tag chips and the free description
 * never change the photo here: both call describirFoto, and the screen shows whatever the photo
 * flow emits. Editing needs an editable visit in capture; otherwise chips and the text field are
 * disabled and Quitar is hidden. The action bar retries a stopped upload, removes the photo after
 * a confirmation dialog, or navigates back through CampoViewModel.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.contenedor
import com.brivodex.acoply.campo.dominio.visita.Situacion
import com.brivodex.acoply.campo.fotos.PoliticaFoto
import com.brivodex.acoply.campo.ui.LocalColoresNeo
import com.brivodex.acoply.campo.visita.VisitaViewModel

/** Una foto de la visita: su estado, una etiqueta de un toque y una descripción
 *  libre, ambas por `describirFoto`. Fuera de captura la nota solo se ve. */
@Composable
fun PantallaFoto(visitaId: String, fotoId: String, vm: CampoViewModel) {
    val visitaVm: VisitaViewModel = visitaViewModel(visitaId, vm)
    val contenedor = contenedor()
    val visita by visitaVm.visita.collectAsStateWithLifecycle()
    val situacion by visitaVm.situacion.collectAsStateWithLifecycle()
    // La foto se lee sola, aparte de la visita.
    val flujoFoto = remember(fotoId) { contenedor.repoVisitas.foto(fotoId) }
    // The initial value is null, so until the flow first emits, the screen renders the "no longer
    // in the visit" notice.
    val foto by flujoFoto.collectAsStateWithLifecycle(null)

    // Called before the null check, so it is composed on both branches, including when the photo
    // is gone.
    GuardarAvanceAlSalir(visitaVm)

    // A local copy, because Kotlin cannot smart-cast the delegated `foto` state to non-null.
    val actual = foto
    if (actual == null) {
        Column(Modifier.padding(16.dp)) { Text("Esta foto ya no está en la visita.") }
        return
    }
    // A null visit counts as not editable, and so does an editable visit whose situation is
    // anything other than EnCaptura.
    val editable = visita?.editable == true && situacion == Situacion.EnCaptura
    // Controls the removal dialog; it is reset on dismiss, on "Dejarla" and on confirm.
    var preguntarQuitar by remember { mutableStateOf(false) }
    val foco = LocalFocusManager.current
    val c = LocalColoresNeo.current

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Miniatura(actual, anchoMax = 280.dp, modifier = Modifier.align(Alignment.CenterHorizontally))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PildoraFoto(actual)
                // Integer division rounds down: 1500 bytes shows "1 KB", and anything under 1024
                // bytes shows "0 KB".
                Text("${actual.bytes / 1024} KB", color = c.tenue, style = MaterialTheme.typography.bodySmall)
            }

            // El estado en una frase.
            when (actual.estado) {
                "pendiente" -> Text(
                    "Sube sola cuando haya señal, después de la visita.",
                    color = c.tenue, style = MaterialTheme.typography.bodySmall,
                )
                "detenida" -> Text(
                    "El servidor la rechazó varias veces. Sigue guardada en el teléfono; «Reintentar» la vuelve a la cola.",
                    color = MaterialTheme.colorScheme.error,
                )
                "por_revisar" -> Text(
                    (actual.error
                        ?: "Su organización salió de tu alcance: ya no puede subir.") +
                        " También está en «Por revisar».",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Checked apart from `estado`, so this warning can appear alongside any of the status
            // sentences above.
            if (actual.huellaRechazada) {
                Text(
                    "El servidor ya tiene otra foto distinta en este lugar. Está en «Por revisar»; la nota sí se sube.",
                    color = MaterialTheme.colorScheme.error,
                )
            }

            TituloDeSeccion("¿Qué muestra?", "Opcional. Un toque basta; el productor la ve en su reporte con esta nota.")
            // Todas las etiquetas a la vista: elegir una es un toque, sin escribir.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per entry of PoliticaFoto.ETIQUETAS, in that list's order.
                for (etiqueta in PoliticaFoto.ETIQUETAS) {
                    // The stored label is trimmed before comparing, so a value saved with
                    // surrounding spaces still marks its chip. At most one chip is active, since
                    // there is a single `etiqueta` field.
                    val activa = actual.etiqueta.trim() == etiqueta
                    // Tapping an inactive chip sends that label and replaces any previous one;
                    // tapping the active chip sends "" to clear it. Focus is cleared first so the
                    // keyboard closes.
                    FilterChip(
                        selected = activa,
                        onClick = {
                            foco.clearFocus()
                            // Un toque la pone; el otro (misma etiqueta) la quita.
                            visitaVm.describirFoto(actual.fotoId, etiqueta = if (activa) "" else etiqueta)
                        },
                        label = { Text(etiqueta) },
                        enabled = editable,
                        leadingIcon = if (activa) {
                            { Icon(Icons.Filled.Check, contentDescription = null) }
                        } else {
                            null
                        },
                    )
                }
            }

            // Each keystroke calls describirFoto with the full text. The key includes fotoId so
            // the field's state belongs to this photo.
            CampoTexto(
                clave = "${actual.fotoId}-descripcion",
                valor = actual.descripcion,
                etiqueta = "¿Qué te llamó la atención?",
                // Sin soltar el teclado, a diferencia de las etiquetas.
                alCambiar = { visitaVm.describirFoto(actual.fotoId, descripcion = it) },
                lineas = 3,
                placeholder = "Ej. trips en el envés de las hojas nuevas",
                habilitado = editable,
            )
            // Explains why the chips and the field above are disabled.
            if (!editable) {
                Text(
                    "La visita ya no se edita en el teléfono: la nota se corrige en la web.",
                    color = c.tenue, style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        BarraDeAcciones {
            // Shown for a stopped photo whether or not the visit is editable, so retrying works
            // outside capture too.
            if (actual.estado == "detenida") {
                BotonSecundario("Reintentar", { visitaVm.reanudarFoto(actual.fotoId) }, Modifier.weight(1f))
            }
            if (editable) {
                BotonSecundario("Quitar", { preguntarQuitar = true }, Modifier.weight(1f))
            }
            // Only navigates back; edits were already sent through describirFoto as they happened.
            BotonPrincipal("Listo", { vm.atras() }, Modifier.weight(1f))
        }
    }

    // Drawn outside the Column and driven by `preguntarQuitar`.
    if (preguntarQuitar) {
        AlertDialog(
            onDismissRequest = { preguntarQuitar = false },
            confirmButton = {
                TextButton({
                    // The flag is cleared, then the photo is removed, then the screen navigates
                    // back. Leaving last means this screen is not shown again for a photo that no
                    // longer exists.
                    preguntarQuitar = false
                    visitaVm.quitarFoto(actual.fotoId)
                    vm.atras()
                }) { Text("Quitar") }
            },
            dismissButton = {
                TextButton({ preguntarQuitar = false }) { Text("Dejarla") }
            },
            title = { Text("¿Quitar esta foto?") },
            text = {
                Text(
                    if (actual.subida) {
                        "Ya subió; deja de estar en la visita."
                    } else {
                        "Todavía no sube: ya no subirá."
                    },
                )
            },
        )
    }
}
