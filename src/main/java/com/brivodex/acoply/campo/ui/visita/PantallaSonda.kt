/*
 * Captures soil readings for a visit either from a USB probe or from typed values, and lists the
 * readings already stored for it. Depth and point are shared by both paths. The probe path passes
 * them to leerSonda while showing the evolving stability evaluation from the view model's sonda
 * flow. The manual path parses every typed field with CapturaManual.leer on each recomposition and
 * saves through guardarLecturaManual. While either leyendo or guardando is set, both buttons and
 * all fields are disabled. The capture controls are hidden when the visit is not editable.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.contenedor
import com.brivodex.acoply.campo.dominio.sonda.CapturaManual
import com.brivodex.acoply.campo.dominio.sonda.Estabilidad
import com.brivodex.acoply.campo.dominio.sonda.EstadoValidacion
import com.brivodex.acoply.campo.dominio.sonda.MetodoNpk
import com.brivodex.acoply.campo.dominio.sonda.ValidacionSonda
import com.brivodex.acoply.campo.dominio.sonda.VariableSonda
import com.brivodex.acoply.campo.dominio.visita.LecturaDeVisita
import com.brivodex.acoply.campo.ui.LocalColoresNeo
import com.brivodex.acoply.campo.ui.Pildora
import com.brivodex.acoply.campo.ui.instanteLegible
import kotlinx.coroutines.launch

/**
 * La lectura de suelo de la visita: con la sonda USB, que se lee hasta que su ventana se
 * estabiliza, o a mano, campo por campo. Debajo, las lecturas ya tomadas en esta visita.
 * Al guardar una lectura se vuelve a la visita.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PantallaSonda(visitaId: String, vm: CampoViewModel) {
    val visitaVm = visitaViewModel(visitaId, vm)
    val visita by visitaVm.visita.collectAsStateWithLifecycle()
    val v = visita
    // A null visit shows the message and returns before any other state is created.
    if (v == null) {
        Column(Modifier.padding(16.dp)) { Text("Esta visita ya no está en el teléfono.") }
        return
    }
    // The orchard is looked up by the visit's huertaId and starts as null. Until it arrives,
    // cultivo is empty and the name falls back to «Huerta sin nombre», and a read started in that
    // moment uses those fallbacks.
    val huerta by remember(v.huertaId) { vm.huerta(v.huertaId) }.collectAsStateWithLifecycle(initialValue = null)
    val repo = contenedor().repoVisitas
    val lecturas by remember(visitaId) { repo.lecturas(visitaId) }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Null until the view model has an evaluation; it is shown only during a probe read.
    val evaluacion by visitaVm.sonda.collectAsStateWithLifecycle()
    val alcance = rememberCoroutineScope()
    val neo = LocalColoresNeo.current

    // El cultivo elige los umbrales; sin él rigen los de la organización.
    val cultivo = huerta?.cultivo.orEmpty()
    val nombreHuerta = huerta?.nombre ?: "Huerta sin nombre"
    // Typed values are keyed by variable clave and held with plain remember, unlike depth, point
    // and method, which use rememberSaveable. The map is replaced as a whole on each keystroke so
    // the state sees a new value.
    val textos = remember { mutableStateOf(mapOf<String, String>()) }
    val profundidad = rememberSaveable { mutableStateOf("") }
    val punto = rememberSaveable { mutableStateOf("") }
    // Null means no N/P/K method was chosen.
    val metodo = rememberSaveable { mutableStateOf<String?>(null) }
    val guardando = remember { mutableStateOf(false) }
    var leyendo by remember { mutableStateOf(false) }
    // Re-queried only when leyendo changes, for example when a read starts or ends; otherwise the
    // value from the last change is kept.
    val haySonda = remember(leyendo) { visitaVm.haySonda() }
    // Se relee en cada cambio: cada campo muestra su problema mientras se escribe.
    val leida = CapturaManual.leer(textos.value, profundidad.value)
    // One busy flag covers both paths, so a probe read and a manual save cannot both be started
    // from this screen.
    val ocupado = leyendo || guardando.value

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Fuera de captura sólo se ven las lecturas.
            if (v.editable) {
                // The clave doubles as the saved-text key and test tag inside CampoTexto, and it
                // is also the key under which leida reports the depth problem.
                CampoTexto(
                    clave = CapturaManual.PROFUNDIDAD,
                    valor = profundidad.value,
                    etiqueta = "Profundidad (cm)",
                    alCambiar = { profundidad.value = it },
                    habilitado = !ocupado,
                )
                // Shows nothing when the field has no problem.
                MensajeDeLectura(leida.problemas[CapturaManual.PROFUNDIDAD])
                CampoTexto(
                    clave = "punto",
                    valor = punto.value,
                    etiqueta = "Punto",
                    alCambiar = { punto.value = it },
                    placeholder = "Árbol 12, surco norte…",
                    habilitado = !ocupado,
                )

                TituloDeSeccion(
                    "Con la sonda",
                    "Clávala en el suelo y déjala quieta: la lectura se guarda sola cuando se estabiliza.",
                )
                // Hidden during a read, because haySonda is re-evaluated only when leyendo flips.
                if (!haySonda && !leyendo) {
                    Text("No hay sonda conectada al teléfono.", color = neo.tenue, style = MaterialTheme.typography.bodyMedium)
                }
                // The progress block appears only while reading and only once an evaluation
                // exists.
                if (leyendo) evaluacion?.let { ProgresoDeSonda(it) }
                // Enabled only when nothing is busy and the depth has no problem; the manual
                // fields play no part here.
                BotonPrincipal(
                    texto = if (leyendo) "Leyendo la sonda…" else "Leer la sonda",
                    onClick = {
                        leyendo = true
                        alcance.launch {
                            // The point is trimmed and a blank one becomes null. The depth is
                            // leida's profundidadCm as of the moment of the click.
                            val ok = visitaVm.leerSonda(
                                cultivo,
                                nombreHuerta,
                                leida.profundidadCm,
                                punto.value.trim().ifEmpty { null },
                            )
                            // Reset whether or not the read succeeded, so after a failed read the
                            // inputs are enabled again and the screen stays open.
                            leyendo = false
                            if (ok) vm.atras()
                        }
                    },
                    habilitado = !ocupado && leida.problemas[CapturaManual.PROFUNDIDAD] == null,
                )

                TituloDeSeccion("A mano", "Sólo los valores que tengas; un campo vacío no se guarda.")
                // One field per VariableSonda entry, in enum order. The unit is appended in
                // parentheses only when non-empty, so an etiqueta «X» with unidad «%» becomes «X
                // (%)».
                for (variable in VariableSonda.entries) {
                    CampoTexto(
                        clave = variable.clave,
                        valor = textos.value[variable.clave].orEmpty(),
                        etiqueta = variable.etiqueta + if (variable.unidad.isNotEmpty()) " (${variable.unidad})" else "",
                        alCambiar = { textos.value = textos.value + (variable.clave to it) },
                        habilitado = !ocupado,
                    )
                    // Each variable's problem is shown right under its own field, so the message
                    // follows the typing.
                    MensajeDeLectura(leida.problemas[variable.clave])
                }
                // The method chips appear only once at least one of nitrogen, phosphorus or
                // potassium is among the parsed values. Tapping the selected chip again clears the
                // choice back to null, and a chosen method stays in metodo even while the chips
                // are hidden.
                if (leida.valores.keys.any { it in NPK }) {
                    Text("¿Cómo se midió N/P/K?", style = MaterialTheme.typography.titleSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MetodoNpk.entries.forEach { m ->
                            FilterChip(
                                selected = metodo.value == m.clave,
                                onClick = { metodo.value = if (metodo.value == m.clave) null else m.clave },
                                label = { Text(etiquetaMetodo(m)) },
                            )
                        }
                    }
                }
                // Enabled only when nothing is busy, leida reports no overall problem and at least
                // one value was parsed, so a depth alone with every variable empty cannot be
                // saved. guardarLecturaManual receives the state holders themselves, not their
                // values.
                BotonPrincipal(
                    texto = if (guardando.value) "Guardando…" else "Guardar lectura",
                    onClick = {
                        guardando.value = true
                        alcance.launch {
                            guardarLecturaManual(
                                visitaVm, leida.valores, leida, cultivo, nombreHuerta, vm,
                                textos, punto, metodo, guardando,
                            )
                        }
                    },
                    habilitado = !ocupado && leida.problema == null && leida.valores.isNotEmpty(),
                )
            }

            // The title shows the count once there is at least one reading.
            TituloDeSeccion(if (lecturas.isEmpty()) "Sin lecturas en esta visita" else "Lecturas de esta visita (${lecturas.size})")
            lecturas.forEach { TarjetaLectura(it) }
        }
        BarraDeAcciones {
            BotonSecundario(texto = "Volver a la visita", onClick = { vm.atras() }, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Used to decide when the N/P/K method chips appear.
 */
private val NPK = setOf(VariableSonda.NITROGENO, VariableSonda.FOSFORO, VariableSonda.POTASIO)

/**
 * The when is exhaustive over MetodoNpk with no else branch, so a new entry stops compilation
 * until it gets a label here.
 */
private fun etiquetaMetodo(m: MetodoNpk): String = when (m) {
    MetodoNpk.SONDA_ISE -> "Sonda (ISE)"
    MetodoNpk.LABORATORIO -> "Laboratorio"
    MetodoNpk.DESCONOCIDO -> "No se sabe"
}

@Composable
private fun MensajeDeLectura(mensaje: String?) {
    // A null message renders nothing, so every field can call this unconditionally.
    mensaje?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/** Cómo va la ventana de la sonda: estado, motivo y el último valor de cada variable. */
@Composable
private fun ProgresoDeSonda(e: Estabilidad.Evaluacion) {
    val neo = LocalColoresNeo.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // ESTABLE and SIN_CONVERGER get their own colors. Every other state shares the neutral
            // pill, labelled «Tomando contacto» only for CALENTANDO and «Estabilizando» otherwise.
            when (e.estado) {
                Estabilidad.Estado.ESTABLE -> Pildora("Estable", neo.exitoSuave, neo.exito)
                Estabilidad.Estado.SIN_CONVERGER -> Pildora("Sin estabilizar", neo.avisoSuave, neo.aviso)
                else -> Pildora(
                    if (e.estado == Estabilidad.Estado.CALENTANDO) "Tomando contacto" else "Estabilizando",
                    MaterialTheme.colorScheme.surfaceVariant,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text("${e.transcurridoMs / 1000} s", color = neo.tenue, style = MaterialTheme.typography.bodySmall)
        }
        e.motivo?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        // trimEnd drops the trailing space left when a variable has no unit.
        e.porVariable.forEach { pv ->
            Text(
                "${pv.variable.etiqueta}: ${ValidacionSonda.formatear(pv.variable, pv.valor)} ${pv.variable.unidad}".trimEnd(),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Una lectura ya registrada: cuándo, su estado de validación, sus valores y sus notas. */
@Composable
private fun TarjetaLectura(l: LecturaDeVisita) {
    val neo = LocalColoresNeo.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null estado shows no pill, while the row still shows the time and upload status.
            when (l.estado) {
                EstadoValidacion.ACEPTADA -> Pildora("Aceptada", neo.exitoSuave, neo.exito)
                EstadoValidacion.CON_OBSERVACION -> Pildora("Con observación", neo.avisoSuave, neo.aviso)
                EstadoValidacion.RECHAZADA -> Pildora("Rechazada", neo.peligroSuave, MaterialTheme.colorScheme.error)
                null -> {}
            }
            Text(
                instanteLegible(l.capturadaEn) + if (l.subida) " · Subida" else " · Por subir",
                color = neo.tenue,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // All values of the reading go on one line, separated by « · ».
        Text(
            l.valores.entries.joinToString(" · ") { (variable, valor) ->
                "${variable.etiqueta} ${ValidacionSonda.formatear(variable, valor)} ${variable.unidad}".trimEnd()
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // Compared with false explicitly because estabilizada is nullable: only a reading known to
        // be unstable gets the note, and null shows nothing.
        if (l.estabilizada == false) {
            Text("Registrada sin estabilizar.", color = neo.tenue, style = MaterialTheme.typography.bodySmall)
        }
        l.notas.forEach { Text(it, color = neo.tenue, style = MaterialTheme.typography.bodySmall) }
    }
}
