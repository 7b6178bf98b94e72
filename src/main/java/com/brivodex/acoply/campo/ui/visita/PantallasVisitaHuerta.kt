/*
 * Compose screens for starting a visit to a huerta and for listing that huerta's visits.
 * PantallaNuevaVisita loads the huerta from the view model and checks the AccionDeCampo.VISITA
 * permission. It then shows either the denial reason or a form with a visit type and an optional
 * objective, and its button hands the saveable states to alCrearVisita in a coroutine.
 * SeccionVisitasDeHuerta collects visit summaries from repoVisitas and renders each as a
 * TarjetaVisita. The same permission decision and each visit's Situacion decide whether a tap
 * takes the visit, opens its history, opens capture or does nothing, and TarjetaVisita derives its
 * enabled state, pill and detail text from that Situacion too.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.contenedor
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.dominio.AccionDeCampo
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.PermisoEnOrg
import com.brivodex.acoply.campo.dominio.visita.EstadoLocal
import com.brivodex.acoply.campo.dominio.visita.ResumenVisita
import com.brivodex.acoply.campo.dominio.visita.Situacion
import com.brivodex.acoply.campo.dominio.visita.TipoVisita
import com.brivodex.acoply.campo.ui.AccionPorRol
import com.brivodex.acoply.campo.ui.LocalColoresNeo
import com.brivodex.acoply.campo.ui.MotivoDeRol
import com.brivodex.acoply.campo.ui.Pildora
import com.brivodex.acoply.campo.ui.cuantos
import com.brivodex.acoply.campo.ui.instanteLegible
import com.brivodex.acoply.campo.ui.permisoEn
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/** «Nueva visita»: se elige el tipo y el objetivo y se empieza la visita. */
@Composable
fun PantallaNuevaVisita(huertaId: String, vm: CampoViewModel) {
    val contenedor = contenedor()
    // remember(huertaId) keeps one flow across recompositions and builds a new one only when
    // huertaId changes. The null initial value leaves huerta null until the first emission, so the
    // name shows "…" and the start button stays disabled.
    val huerta by remember(huertaId) { vm.huerta(huertaId) }.collectAsStateWithLifecycle(null)
    // The type is kept as its clave string so rememberSaveable can restore it. TipoVisita.de turns it
    // back when the visit is created. creando uses plain remember and resets when the screen is
    // recreated. alCrearVisita receives the states themselves.
    val tipoElegido = rememberSaveable { mutableStateOf(TipoVisita.DIAGNOSTICO.clave) }
    val objetivoEscrito = rememberSaveable { mutableStateOf("") }
    val creandoAhora = remember { mutableStateOf(false) }
    var tipo by tipoElegido
    var objetivo by objetivoEscrito
    var creando by creandoAhora
    val alcance = rememberCoroutineScope()
    val contexto = LocalContext.current

    // huerta?.orgId is null until the huerta loads, and permiso may then be null. In that case
    // motivo is null too, so the form is shown but the button stays disabled because it requires
    // permiso != null.
    val permiso = permisoEn(vm, huerta?.orgId)
    val motivo = permiso?.puede(AccionDeCampo.VISITA, huertaId)?.motivo
    // A non-null motivo means the action is denied for this huerta. Only the name, the reason and
    // a way back are drawn, and the early return skips building the form.
    if (motivo != null) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(huerta?.nombre ?: "…", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            MotivoDeRol(motivo)
            BotonSecundario("Volver a la huerta", { vm.atras() }, Modifier.fillMaxWidth())
        }
        return
    }

    fun crear() {
        // If the huerta has not loaded yet, nothing happens and creando is left false.
        val elegida = huerta ?: return
        // creando is set before launching and reset by alCrearVisita whether creation succeeded
        // or failed. While it is true the button stays disabled, which keeps a second tap from
        // creating a second visit.
        creando = true
        alcance.launch {
            alCrearVisita(contenedor, elegida, tipoElegido, objetivoEscrito, creandoAhora, contexto, vm)
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // weight(1f) gives the scrolling area all the height BarraDeAcciones does not use, so the
        // action bar stays pinned at the bottom however long the form grows.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(huerta?.nombre ?: "…", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)

            TituloDeSeccion("¿Qué tipo de visita?")
            // selectableGroup together with selectable(role = RadioButton) makes each whole card
            // the click target and exposes the cards as one radio group.
            Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // tipo holds a clave string, so selection is tested by comparing t.clave rather
                // than the enum entry itself.
                TipoVisita.entries.forEach { t ->
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = tipo == t.clave,
                                onClick = { tipo = t.clave },
                                role = Role.RadioButton,
                            ),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (tipo == t.clave) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surface,
                        ),
                        border = if (tipo == t.clave) {
                            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                        } else {
                            null
                        },
                    ) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            // onClick = null makes the RadioButton display-only, so a tap on it
                            // reaches the card's selectable instead.
                            RadioButton(selected = tipo == t.clave, onClick = null)
                            Spacer(Modifier.padding(start = 10.dp))
                            Column {
                                Text(t.etiqueta, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                                Text(
                                    t.ayuda,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = LocalColoresNeo.current.tenue,
                                )
                            }
                        }
                    }
                }
            }

            // Each edit is written into objetivoEscrito, which is saveable, so typed text survives
            // recreation and is what alCrearVisita later reads.
            CampoTexto(
                "nueva-objetivo",
                objetivo,
                "¿Qué se va a revisar? (opcional)",
                { objetivo = it },
                lineas = 3,
                placeholder = "Ej. Revisar respuesta a la fertilización y presencia de trips.",
            )

            Text(
                "La visita se guarda en el teléfono desde ya y la web la ve «en captura en campo» " +
                    "en cuanto haya señal.",
                style = MaterialTheme.typography.bodySmall,
                color = LocalColoresNeo.current.tenue,
            )
        }

        BarraDeAcciones {
            // All three conditions must hold: huerta loaded, permiso known and no creation in
            // progress. While creating, the label also switches to "Creando…".
            BotonPrincipal(
                if (creando) "Creando…" else "Empezar visita",
                { crear() },
                Modifier.weight(1f),
                habilitado = huerta != null && permiso != null && !creando,
            )
        }
    }
}

/** Bloque «Visitas» de la ficha de la huerta. */
@Composable
fun SeccionVisitasDeHuerta(
    huerta: Huerta,
    usuario: String?,
    vm: CampoViewModel,
    permiso: PermisoEnOrg,
    /** Si se ofrece el botón para crear una visita nueva. */
    mostrarNueva: Boolean = true,
) {
    val contenedor = contenedor()
    // The flow is rebuilt only when usuario or huerta.id changes. With no user the flow is
    // emptyFlow, so visitas stays the empty initial list and neither the title nor any card
    // appears.
    val visitas by remember(usuario, huerta.id) {
        if (usuario == null) emptyFlow<List<ResumenVisita>>()
        else contenedor.repoVisitas.deHuerta(usuario, huerta.id)
    }.collectAsStateWithLifecycle(emptyList())
    val alcance = rememberCoroutineScope()
    val contexto = LocalContext.current
    // One decision per composition drives the new-visit button, which cards may be tapped, the
    // text they show and the tap handling.
    val decisionVisita = permiso.puede(AccionDeCampo.VISITA, huerta.id)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (mostrarNueva) {
            // AccionPorRol receives the decision and supplies the habilitado flag that the button
            // uses.
            AccionPorRol(decisionVisita) { habilitado ->
                BotonPrincipal(
                    "Nueva visita",
                    { vm.ir(PantallaDeVisita.Nueva(huerta.id)) },
                    Modifier.fillMaxWidth(),
                    habilitado = habilitado,
                )
            }
        }
        if (visitas.isNotEmpty()) {
            TituloDeSeccion("Visitas", "Las cerradas, aquí en sólo lectura; sus reportes, en Acoply web.")
        }
        visitas.forEach { visita ->
            val noPuede = decisionVisita.motivo
            TarjetaVisita(visita, noPuede) {
                val situacion = visita.situacion
                // A visit can be taken when it is Tomable, or when it is Perdida and its own
                // tomable flag is set.
                val sePuedeTomar = situacion == Situacion.Tomable || (situacion is Situacion.Perdida && situacion.tomable)
                // The order of these branches matters. For example, a Tomable visit without
                // permission fails the first branch and stops at Unit. A Perdida that is not
                // tomable, or not permitted, matches no branch and falls to else, which opens
                // capture. EnCaptura and CerradaEnElTelefono also open capture.
                when {
                    // Taking runs in the composition's scope, so the launched work is cancelled if
                    // the section leaves composition.
                    sePuedeTomar && decisionVisita.permitida -> alcance.launch { alTomarVisita(visita, contenedor, huerta, contexto, vm) }
                    situacion == Situacion.Tomable                                           -> Unit
                    situacion is Situacion.TomadaPorOtro                                     -> Unit
                    situacion == Situacion.Historial && visita.remota != null   -> vm.ir(PantallaDeVisita.Historial(visita.id))
                    situacion == Situacion.Historial                            -> Unit
                    else                                                                  -> vm.ir(PantallaDeVisita.Captura(visita.id))
                }
            }
        }
    }
}

/**
 * A single visit card whose enabled state, pill and detail line all come from the visit's
 * Situacion and the denial reason passed in.
 */
@Composable
private fun TarjetaVisita(visita: ResumenVisita, noPuedeTomar: String?, alTocar: () -> Unit) {
    val neo = LocalColoresNeo.current
    val situacion = visita.situacion
    // No se toca la tomada por otro, el historial sin resumen remoto ni la tomable que no se puede tomar.
    val tocable = when (situacion) {
        is Situacion.TomadaPorOtro -> false
        Situacion.Historial -> visita.remota != null
        // A Perdida falls under else and is always tappable; its tap then opens either a retake or
        // capture.
        Situacion.Tomable -> noPuedeTomar == null
        else -> true
    }
    // A disabled Card also ignores onClick. disabledContainerColor is set to the same surface
    // colour, so disabled cards look the same as enabled ones.
    Card(
        onClick = alTocar,
        enabled = tocable,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            disabledContainerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each Situacion case gets its own pill. A CerradaEnElTelefono reads "Completada
                // aquí" only when its estado is COMPLETADA, and "Devuelta a la web" otherwise.
                when (situacion) {
                    Situacion.EnCaptura -> Pildora("En captura aquí", neo.avisoSuave, neo.aviso)
                    is Situacion.Perdida -> Pildora("Ya no está en este teléfono", neo.peligroSuave, MaterialTheme.colorScheme.error)
                    is Situacion.CerradaEnElTelefono -> Pildora(
                        if (situacion.estado == EstadoLocal.COMPLETADA) "Completada aquí" else "Devuelta a la web",
                        neo.exitoSuave,
                        neo.exito,
                    )
                    Situacion.Tomable -> Pildora("Borrador en la web", MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant)
                    is Situacion.TomadaPorOtro -> Pildora("En otro teléfono", MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant)
                    // Only the exact remote estado "cancelled" shows "Cancelada". Any other value,
                    // including a missing remota, shows "Completada".
                    Situacion.Historial -> Pildora(
                        if (visita.remota?.estado == "cancelled") "Cancelada" else "Completada",
                        MaterialTheme.colorScheme.surfaceVariant,
                        MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Zero pending items hides the count. For example, 3 pending shows "3 sin subir"
                // in the warning colour.
                if (visita.pendientes > 0) {
                    Text("${visita.pendientes} sin subir", style = MaterialTheme.typography.labelMedium, color = neo.aviso)
                }
            }
            Text(TipoVisita.etiquetaDe(visita.tipo), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // El objetivo del borrador local si no está en blanco; si no, el del resumen remoto.
            (visita.local?.borrador?.objetivo?.takeIf { it.isNotBlank() } ?: visita.remota?.objetivo)?.let {
                // maxLines = 2 keeps a long objective from stretching the card.
                Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            }
            // The detail line depends on the situation, and some branches can yield null, in which
            // case no detail is drawn.
            val detalle = when (situacion) {
                Situacion.Tomable -> buildString {
                    // When taking is denied, the reason replaces the invitation text, and the
                    // scheduled time is appended either way if the remote summary has one.
                    append(noPuedeTomar ?: "Toca para continuarla en este teléfono.")
                    visita.remota?.agendadaPara?.let { append(" Agendada: ${instanteLegible(it)}.") }
                }
                is Situacion.TomadaPorOtro ->
                    "La captura ${situacion.por ?: "otra persona"}" +
                        (situacion.desde?.let { " desde ${instanteLegible(it)}" } ?: "") +
                        ". Sólo lectura."
                is Situacion.Perdida -> situacion.motivo +
                    if (situacion.tomable && noPuedeTomar == null)
                        " Toca para volver a tomarla desde el borrador de la web; lo de antes sigue en «Por revisar»."
                    else ""
                // listOfNotNull drops the parts that are missing. With three findings, two of them
                // located, the middle part is the count from cuantos followed by "2 con
                // ubicación.", and "Toca para verla." always closes the line.
                Situacion.Historial -> listOfNotNull(
                    visita.remota?.realizadaEl?.let { "Realizada: ${instanteLegible(it)}." },
                    visita.remota?.hallazgos?.takeIf { it.isNotEmpty() }?.let { h ->
                        "${cuantos(h.size, "hallazgo", "hallazgos")}, ${h.count { x -> x.ubicacion != null }} con ubicación."
                    },
                    "Toca para verla.",
                ).joinToString(" ")
                else -> visita.local?.let { "Empezada: ${instanteLegible(it.creadaEn)}" }
            }
            // The else branch above gives null when there is no local record, so no detail line is
            // shown for that visit.
            detalle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = neo.tenue) }
        }
    }
}
