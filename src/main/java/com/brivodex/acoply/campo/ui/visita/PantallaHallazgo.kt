/*
 * Edits one finding inside the draft of a visit: its category, severity, description, suspected
 * agent, certainty, location and photos. Each control reads the finding from the visit flow of the
 * visit view model and writes back through the local editar helper, which replaces that finding in
 * the draft via conHallazgo. The screen then redraws from the updated flow instead of keeping its
 * own copy. Fields are enabled only while the visit is editable and in capture. Suggested
 * categories and agents come from the organization's suggestions flow, and the location is taken
 * in a coroutine after the permission request, guarded by a flag.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.contenedor
import com.brivodex.acoply.campo.dominio.visita.Certeza
import com.brivodex.acoply.campo.dominio.visita.HallazgoBorrador
import com.brivodex.acoply.campo.dominio.visita.Severidad
import com.brivodex.acoply.campo.dominio.visita.Situacion
import com.brivodex.acoply.campo.dominio.visita.Sugerencias
import com.brivodex.acoply.campo.ui.LocalColoresNeo
import kotlinx.coroutines.launch

/**
 * Un hallazgo de la visita: qué es (categoría sugerida por las visitas de la organización o
 * escrita), qué tan grave, qué se ve, el agente que se sospecha y con qué certeza, dónde está
 * (el GPS del teléfono, a pedido) y sus fotos.
 */
@Composable
fun PantallaHallazgo(visitaId: String, hallazgo: String, vm: CampoViewModel) {
    val visitaVm = visitaViewModel(visitaId, vm)
    val repo = contenedor().repoVisitas
    // The visit and its capture situation are collected with lifecycle awareness, so updates stop
    // while the screen is below the started state.
    val visita by visitaVm.visita.collectAsStateWithLifecycle()
    val situacion by visitaVm.situacion.collectAsStateWithLifecycle()
    // The photo flow is remembered per visitaId so recomposition does not create a new one; it
    // starts as an empty list until the repository emits, and it is filtered to this finding at
    // the bottom of the screen.
    val fotos by remember(visitaId) { repo.fotos(visitaId) }.collectAsStateWithLifecycle(emptyList())

    // Composed before the early return below, so it runs on every pass, including when the finding
    // has disappeared.
    GuardarAvanceAlSalir(visitaVm)

    val v = visita
    // A null visit, or a finding id that is no longer in the draft, falls through to the message.
    // Returning here also skips every remember call below, which is why they come after this
    // check.
    val h = v?.borrador?.hallazgo(hallazgo)
    if (v == null || h == null) {
        Column(Modifier.padding(16.dp)) { Text("Este hallazgo ya no está en la visita.") }
        return
    }
    // Suggestions start as an empty Sugerencias() until the repository emits. With no categories,
    // escribirCategoria is true, so the first frame can show only the text field and no chips.
    val sugerencias by remember(v.orgId) { repo.sugerencias(v.orgId) }.collectAsStateWithLifecycle(Sugerencias())
    // Editing needs both the visit's own editable flag and the situation EnCaptura; any other
    // situation renders the same controls disabled.
    val editable = v.editable && situacion == Situacion.EnCaptura
    val permisoUbicacion = rememberPermisoDeUbicacion()
    val ubicando = remember { mutableStateOf(false) }
    val alcance = rememberCoroutineScope()
    // «Otra» abre el campo para escribirla; una categoría que no está entre las sugeridas ya es otra.
    var otra by rememberSaveable(hallazgo) { mutableStateOf(false) }
    // Example: with suggestions [Plaga, Enfermedad] and a stored " Helada ", the trimmed value is
    // not in the list, so the field opens and the «Otra» chip shows as selected. A blank category
    // with suggestions present keeps the field closed until «Otra» is tapped.
    val escribirCategoria = otra || sugerencias.categorias.isEmpty() ||
        (h.categoria.isNotBlank() && h.categoria.trim() !in sugerencias.categorias)
    val neo = LocalColoresNeo.current

    // Every edit is a transformation of the whole draft in which only this finding is replaced;
    // the lambda builds the new finding from the one it is handed, not from h captured at this
    // recomposition.
    fun editar(cambio: (HallazgoBorrador) -> HallazgoBorrador) =
        visitaVm.editar { b -> b.conHallazgo(hallazgo, cambio) }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TituloDeSeccion("¿Qué es?", "Un toque la elige; si no está, escríbela.")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A suggested chip is selected when the trimmed stored category equals it exactly.
                // Tapping it stores the suggestion and clears otra, so the text field closes
                // again.
                sugerencias.categorias.forEach { categoria ->
                    FilterChip(
                        selected = h.categoria.trim() == categoria,
                        onClick = {
                            otra = false
                            editar { it.copy(categoria = categoria) }
                        },
                        label = { Text(categoria) },
                        enabled = editable,
                    )
                }
                // The «Otra» chip appears only when there are suggestions. It is selected whenever
                // the text field is open, and tapping it only opens the field without changing the
                // stored category.
                if (sugerencias.categorias.isNotEmpty()) {
                    FilterChip(
                        selected = escribirCategoria,
                        onClick = { otra = true },
                        label = ComposableSingletonsPantallaCapturaVisitaKt.etiquetaOtraCategoria,
                        enabled = editable,
                    )
                }
            }
            if (escribirCategoria) {
                // The key joins the finding id with the field name, so each finding keeps its own
                // saved text inside CampoTexto.
                CampoTexto(
                    "$hallazgo-categoria", h.categoria, "Categoría", { t -> editar { it.copy(categoria = t) } },
                    placeholder = "Ej. Plaga, enfermedad, deficiencia", habilitado = editable,
                )
            }

            TituloDeSeccion("Severidad")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Severity is stored as its clave string, so a stored value that matches no entry
                // leaves every chip unselected.
                Severidad.entries.forEach { s ->
                    FilterChip(
                        selected = h.severidad == s.clave,
                        onClick = { editar { it.copy(severidad = s.clave) } },
                        label = { Text(s.etiqueta) },
                        enabled = editable,
                    )
                }
            }

            CampoTexto(
                "$hallazgo-descripcion", h.descripcion, "¿Qué se ve?", { t -> editar { it.copy(descripcion = t) } },
                lineas = 3, placeholder = "Ej. Hojas nuevas enrolladas, con puntos plateados en el envés.", habilitado = editable,
            )

            CampoTexto(
                "$hallazgo-agente", h.agenteSospechado, "Agente que se sospecha (opcional)",
                { t -> editar { it.copy(agenteSospechado = t) } }, habilitado = editable,
            )
            // Agent suggestions show only while editable, and a tap replaces the typed agent
            // rather than adding to it.
            if (editable && sugerencias.agentes.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    sugerencias.agentes.forEach { agente ->
                        SuggestionChip(onClick = { editar { it.copy(agenteSospechado = agente) } }, label = { Text(agente) })
                    }
                }
            }
            TituloDeSeccion("Certeza")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the selected certainty again keeps it selected; this screen offers no
                // way to clear it.
                Certeza.entries.forEach { c ->
                    FilterChip(
                        selected = h.certeza == c,
                        onClick = { editar { it.copy(certeza = c) } },
                        label = { Text(c.etiqueta) },
                        enabled = editable,
                    )
                }
            }

            TituloDeSeccion("Ubicación", "Dónde se observó: el punto que toma el GPS del teléfono.")
            // Without a location, the placeholder text is drawn in the muted neo color.
            Text(
                h.ubicacion?.legible() ?: "Sin ubicación",
                color = if (h.ubicacion == null) neo.tenue else MaterialTheme.colorScheme.onSurface,
            )
            if (editable) {
                BotonSecundario(
                    when {
                        // The in-progress label takes precedence, so during a fix the button reads
                        // the same whether or not an earlier location exists.
                        ubicando.value -> "Tomando la ubicación…"
                        h.ubicacion == null -> "Anotar la ubicación"
                        else -> "Volver a tomarla"
                    },
                    {
                        // The ubicando flag blocks a second request while one is running. It is
                        // set inside the callback given to solicitar, and the same state holder is
                        // passed on to guardarUbicacionHallazgo.
                        if (!ubicando.value) {
                            permisoUbicacion.solicitar {
                                ubicando.value = true
                                // The coroutine runs in the composition's scope, so leaving the
                                // screen cancels it.
                                alcance.launch { guardarUbicacionHallazgo(visitaVm, hallazgo, ubicando) }
                            }
                        }
                    },
                    Modifier.fillMaxWidth(),
                )
            }

            TituloDeSeccion("Fotos del hallazgo")
            SeccionFotos(fotos.filter { it.hallazgo == hallazgo }, hallazgo, editable, visitaVm, vm)
        }

        BarraDeAcciones {
            // «Listo» only navigates back, because every change was already sent through editar as
            // it happened.
            BotonPrincipal("Listo", { vm.atras() }, Modifier.weight(1f))
        }
    }
}
