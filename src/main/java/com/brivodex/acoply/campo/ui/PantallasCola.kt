/*
 * Compose screens for captures still waiting to upload and for captures the server refused.
 * PantallaPendientes combines counts from EstadoUi with two view-model flows. It shows a status
 * card and the pending rows, and sends sync and retry taps back to the view model.
 * PantallaPorRevisar joins three flows (rows to review, orphan photos, undelivered groups) with
 * local dialog state, and each destructive or ambiguous action goes through a confirmation dialog
 * before reaching the view model. The plain text builders at the end produce the Spanish messages,
 * choosing singular or plural and joining parts as "a, b y c".
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.EstadoUi
import com.brivodex.acoply.campo.dominio.CapturaVista
import com.brivodex.acoply.campo.dominio.RepositorioCampo
import com.brivodex.acoply.campo.fotos.GrupoHuerfanas
import com.brivodex.acoply.campo.fotos.VisitaEnCaptura
import com.brivodex.acoply.campo.fotos.destinosPara
import com.brivodex.acoply.campo.sync.CapturasNoEntregadas
import com.brivodex.acoply.campo.sync.FalloSync
import kotlinx.coroutines.launch

/** Pantallas de Pendientes (capturas y fotos por subir) y Por revisar. */

/** Aviso de que las capturas apartadas sólo están en este teléfono. */
const val TEXTO_NO_DESINSTALES =
    "No desinstales Acoply ni borres sus datos: estas capturas y fotos sólo están en este teléfono. Compártelas para tener una copia."

/**
 * Takes the sync engine state and the upload counts from ui, and the pending rows and
 * stalled-photo count from vm flows.
 */
@Composable
fun PantallaPendientes(ui: EstadoUi, vm: CampoViewModel) {
    // remember(vm) creates the flow only once per view model instead of on every recomposition.
    // Until the first emission the list is empty, so no rows are drawn.
    val capturasPendientes by remember(vm) { vm.listaPendientes() }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Starts at 0L so the stalled-photo block stays hidden until the real count arrives.
    val fotosDetenidas by remember(vm) { vm.fotosDetenidas() }.collectAsStateWithLifecycle(initialValue = 0L)
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The heading counts from ui.pendientes, not from the size of the collected
                    // list, so the two can briefly differ.
                    Text(
                        if (ui.pendientes == 0L) "Todo está subido." else "${cuantasCapturas(ui.pendientes)} sin subir",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text("Se suben solas cuando el teléfono tiene señal. Mientras tanto viven cifradas en el teléfono.", color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall)
                    // fotosPendientes is a Long, so the check compares with 1L and the verb agrees
                    // with it: 1 gives "sube", 2 gives "suben".
                    if (ui.fotosPendientes > 0) {
                        Text(
                            "Además, ${cuantasFotos(ui.fotosPendientes)} de visita: ${if (ui.fotosPendientes == 1L) "sube" else "suben"} " +
                                "aparte, después de las capturas.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // With a count of 1 the sentence is singular. Any larger count is written as a
                    // number in the plural sentence. Both sentences share the same closing clause.
                    if (fotosDetenidas > 0) {
                        Text(
                            (
                                if (fotosDetenidas == 1L) {
                                    "1 foto detenida: el servidor la rechazó varias veces (por ejemplo, por falta de permiso). Sigue en el teléfono; "
                                } else {
                                    "$fotosDetenidas fotos detenidas: el servidor las rechazó varias veces (por ejemplo, por falta de permiso). Siguen en el teléfono; "
                                }
                                ) + "reintenta cuando el permiso esté resuelto.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Disabled while ui.motor.enCurso is true, like the sync button below, so
                        // a retry cannot start during a running sync.
                        TextButton(
                            onClick = { vm.reanudarFotosDetenidas() },
                            enabled = !ui.motor.enCurso,
                        ) { Text("Reintentar subidas detenidas") }
                    }
                    // Only the failure of the last engine result is shown. If there is no last
                    // result or it carries no failure, nothing is drawn.
                    ui.motor.ultimo?.fallo?.let { fallo ->
                        val texto = when (fallo) {
                            is FalloSync.SinRed -> "Último intento: sin señal."
                            is FalloSync.SesionVencida -> "Último intento: la sesión venció."
                            // SinSesion and CambioDeCuenta are matched by equality, not with is.
                            // The when has no else branch, so any new FalloSync case needs its own
                            // text here before this compiles.
                            FalloSync.SinSesion -> "Último intento: sin sesión."
                            FalloSync.CambioDeCuenta -> "Último intento: se cambió de cuenta a la mitad de la sincronización."
                            is FalloSync.Servidor -> "Último intento: el servidor no aceptó la sincronización (error ${fallo.estado})."
                            is FalloSync.RespuestaAjena -> "Último intento: la red no dejó llegar a Acoply (¿Wi-Fi que pide entrar, sin saldo?)."
                            is FalloSync.SubidaIncompleta -> "Último intento: el servidor no acepta alguna captura; se sigue averiguando cuál."
                        }
                        // Each failure text is drawn in the error color, so it stands apart from
                        // the neutral text above.
                        Text(texto, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    Button(
                        onClick = { vm.sincronizar() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !ui.motor.enCurso,
                    ) { Text("Sincronizar ahora") }
                }
            }
        }
        // LazyColumn keys must be unique. Two pending captures with the same `clientUuid` would
        // make the list throw.
        // The count, the keys and the rows come from one read of the list, so a newer list cannot
        // be keyed with the older count.
        val filas = capturasPendientes
        items(filas.size, key = { filas[it].clientUuid }) {
            // ContenidoDeItem(filas) is invoked with the item scope and the index, so each row
            // reads from the same snapshot used for its key.
            ContenidoDeItem(filas)(this, it)
        }
    }
}

/**
 * Unlike the pending screen it takes no EstadoUi: everything shown comes from view-model flows and
 * the local dialog state below.
 */
@Composable
fun PantallaPorRevisar(vm: CampoViewModel) {
    val porRevisar by remember(vm) { vm.listaPorRevisar() }.collectAsStateWithLifecycle(initialValue = emptyList())
    // huerfanas is collected without an initial value, which requires a StateFlow on the view
    // model. Its current value is used from the first frame.
    val huerfanas by vm.huerfanas.collectAsStateWithLifecycle()
    val detenidas by remember(vm) { vm.noEntregadas() }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Confirmación para devolver un grupo no entregado al reintento.
    val motivoDevolver by vm.devolviendo.collectAsStateWithLifecycle()
    // The dialog stays open while vm.devolviendo holds a group. Both buttons only call the view
    // model, so closing depends on it clearing devolviendo. Confirming sends the parent's
    // client_uuid.
    motivoDevolver?.let { grupo ->
        AlertDialog(
            onDismissRequest = { vm.cancelarDevolver() },
            confirmButton = {
                TextButton(onClick = { vm.devolverNoEntregada(grupo.padre.client_uuid) }) { Text("Que vuelvan al reintento") }
            },
            dismissButton = { TextButton(onClick = { vm.cancelarDevolver() }) { Text("Cancelar") } },
            title = { Text("¿Devolverlas al reintento?") },
            text = { Text(textoConfirmarDevolver(grupo)) },
        )
    }
    // Apartar a mano, con su alcance a la vista.
    val apartando = remember { mutableStateOf<Pair<CapturaVista, CapturasNoEntregadas.Alcance>?>(null) }
    // The MutableState itself is passed to ItemContent below. Setting it to a capture and its
    // scope shows the dialog here.
    var pendienteApartar by apartando
    // Confirming clears the state before calling vm.apartar, so the dialog closes even if the call
    // is slow. The title follows alcance.esVisita.
    pendienteApartar?.let { (captura, alcance) ->
        AlertDialog(
            onDismissRequest = { pendienteApartar = null },
            confirmButton = {
                TextButton(onClick = { pendienteApartar = null; vm.apartar(captura.clientUuid) }) { Text("Apartar") }
            },
            dismissButton = { TextButton(onClick = { pendienteApartar = null }) { Text("Cancelar") } },
            title = { Text(if (alcance.esVisita) "¿Apartar esta visita?" else "¿Apartar este cambio de la tarea?") },
            text = { Text(textoConfirmarApartar(alcance)) },
        )
    }
    // Keyed on vm, so the orphan list is refreshed once when the screen enters composition and
    // again only if the view model changes.
    LaunchedEffect(vm) { vm.refrescarHuerfanas() }
    // Grupo de huérfanas y las visitas en captura entre las que se elige su destino.
    var seleccionandoVisita by remember { mutableStateOf<Pair<GrupoHuerfanas, List<VisitaEnCaptura>>?>(null) }
    // Confirmación cuando no se sabe de qué huerta son las fotos.
    var elegiendoVisita by remember { mutableStateOf<Pair<GrupoHuerfanas, VisitaEnCaptura>?>(null) }
    // Used to fetch vm.visitasEnCaptura from a tap handler. Coroutines started here are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // destinos is recomputed by destinosPara from the group and the fetched visits on every
    // recomposition while this dialog is open.
    seleccionandoVisita?.let { (grupo, visitas) ->
        val destinos = destinosPara(grupo, visitas)
        DialogoVisitaParaHuerfanas(
            grupo = grupo,
            visitas = destinos,
            alCancelar = { seleccionandoVisita = null },
            alElegir = { destino ->
                seleccionandoVisita = null
                if (grupo.origenDesconocido) {
                    // Unknown origin needs a second step. The choice is stored in elegiendoVisita,
                    // which opens the warning dialog below instead of moving the photos.
                    elegiendoVisita = grupo to destino
                } else {
                    // With a known origin the photos move at once, with no third argument.
                    vm.ponerHuerfanasEnVisita(grupo, destino.id)
                }
            },
        )
    }
    // Only this confirmation passes true as the third argument. The text agrees with the photo
    // count: one name gives "es esta foto", more give "son estas fotos".
    elegiendoVisita?.let { (grupo, v) ->
        AlertDialog(
            onDismissRequest = { elegiendoVisita = null },
            confirmButton = {
                TextButton(onClick = {
                    elegiendoVisita = null
                    vm.ponerHuerfanasEnVisita(grupo, v.id, true)
                }) { Text("Ponerlas ahí") }
            },
            dismissButton = { TextButton(onClick = { elegiendoVisita = null }) { Text("Cancelar") } },
            title = { Text("¿Ponerlas en esta visita?") },
            text = {
                Text(
                    "No se sabe de qué huerta ni de qué organización ${if (grupo.nombres.size == 1) "es esta foto" else "son estas fotos"}. " +
                        "Si no ${if (grupo.nombres.size == 1) "es" else "son"} de «${v.etiqueta}», quedaría como evidencia de otra huerta."
                )
            },
        )
    }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The orphan card is added only when at least one group exists.
        if (huerfanas.isNotEmpty()) {
            item {
                TarjetaHuerfanas(
                    grupos = huerfanas,
                    alPoner = { g ->
                        scope.launch {
                            // The picker opens only after the visits are fetched, because
                            // seleccionandoVisita is set inside the coroutine.
                            seleccionandoVisita = g to vm.visitasEnCaptura()
                        }
                    },
                    alAvisar = { vm.avisarHuerfanasASoporte() },
                )
            }
        }
        // The heading row is always present. An empty list shows "Nada por revisar." instead of
        // the explanation.
        item {
            Text(
                if (porRevisar.isEmpty()) "Nada por revisar."
                else "El servidor no aceptó estas capturas. No se perdieron: aquí está cada una con su motivo. «Reintentar» la vuelve a mandar tal cual (sirve si lo que falló ya se resolvió: el acceso, la licencia, la señal). Para corregirla, regístrala de nuevo.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Keyed by `clientUuid` like the pending list, so duplicate ids would also make this list
        // throw.
        // The count, the keys and the rows come from one read of the list, so a newer list cannot
        // be keyed with the older count.
        val filas = porRevisar
        items(filas.size, key = { filas[it].clientUuid }) {
            // ItemContent receives the same snapshot, the scope, the view model and the apartando
            // state that drives the set-aside dialog above.
            ItemContent(filas, scope, vm, apartando)(this, it)
        }
        // alDevolver asks vm.pedirDevolver instead of acting directly. The confirmation at the top
        // of this screen appears while vm.devolviendo holds a group.
        if (detenidas.isNotEmpty()) {
            item {
                TarjetaNoEntregadas(
                    grupos = detenidas,
                    alCompartir = { vm.compartirNoEntregadas() },
                    alAvisar = { vm.avisarNoEntregadasASoporte() },
                    alDevolver = { vm.pedirDevolver(it) },
                )
            }
        }
    }
}

/** Fotos que no entraron a su visita: deja ponerlas en una visita o avisar a soporte. */
@Composable
private fun TarjetaHuerfanas(
    grupos: List<GrupoHuerfanas>,
    alPoner: (GrupoHuerfanas) -> Unit,
    alAvisar: () -> Unit,
) {
    // Counts photos, not groups. For example, groups with 2 and 3 names give "5 fotos sin visita".
    val total = grupos.sumOf { it.nombres.size }
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(if (total == 1) "1 foto sin visita" else "$total fotos sin visita", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                "Se tomaron con la cámara pero no entraron a su visita. Siguen guardadas y cifradas en el teléfono, " +
                    "sin borrarse.",
                color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall,
            )
            // Each group gets its own row and button, and the button passes that group to alPoner.
            grupos.forEach { g ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        "${g.nombres.size} · ${g.lugar}",
                        fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(g.motivo, color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { alPoner(g) }) { Text("Poner en una visita") }
                }
            }
            OutlinedButton(
                onClick = alAvisar,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Avisar a soporte en español") }
        }
    }
}

/** Elige la visita en captura a la que entran las fotos huérfanas. */
@Composable
private fun DialogoVisitaParaHuerfanas(
    grupo: GrupoHuerfanas,
    visitas: List<VisitaEnCaptura>,
    alCancelar: () -> Unit,
    alElegir: (VisitaEnCaptura) -> Unit,
) {
    // confirmButton is empty because tapping a visit is the confirmation. Only Cancel and
    // dismissal call alCancelar.
    AlertDialog(
        onDismissRequest = alCancelar,
        confirmButton = {},
        dismissButton = { TextButton(onClick = alCancelar) { Text("Cancelar") } },
        title = { Text(if (grupo.nombres.size == 1) "¿En qué visita la pongo?" else "¿En qué visita las pongo?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                // The empty-list text depends on origenDesconocido. Known-origin groups only
                // mention visits of that organization.
                if (visitas.isEmpty()) {
                    Text(
                        if (grupo.origenDesconocido)
                            "No tienes visitas en captura en este teléfono. Toma o crea una desde su huerta y vuelve aquí; las fotos siguen guardadas."
                        else
                            "No tienes visitas en captura de esa organización en este teléfono. Toma o crea una desde su huerta y vuelve aquí; las fotos siguen guardadas.",
                    )
                } else {
                    Text("Entran como fotos de la visita (no de un hallazgo). Puedes describirlas después desde la visita.")
                    visitas.forEach { v ->
                        TextButton(onClick = { alElegir(v) }) { Text(v.etiqueta) }
                    }
                }
            }
        },
    )
}

/**
 * Text about later captures blocked behind this one. n = 1 gives the singular. n = 3 with
 * archivada false gives "3 capturas posteriores de su visita o su tarea esperan a que esto entre.
 * …". A value of 0 still takes the plural form.
 */
fun textoEsperanDetras(n: Int, archivada: Boolean): String {
    val esperan = if (n == 1) {
        "1 captura posterior de su visita o su tarea espera"
    } else {
        "$n capturas posteriores de su visita o su tarea esperan"
    }
    // archivada selects the variant that says marking as understood did not release the waiting
    // captures.
    return if (archivada) {
        "Lo marcaste como entendido, pero $esperan a que esto entre y no se mandan. Reintenta esto, o avisa a soporte."
    } else {
        "$esperan a que esto entre. Marcarlo como entendido no las manda: siguen esperando."
    }
}

/**
 * Builds the set-aside confirmation from the scope of the action. The first part is always
 * present. Counts of zero or less are left out.
 */
fun textoConfirmarApartar(a: CapturasNoEntregadas.Alcance): String {
    val partes = buildList {
        add(if (a.esVisita) "el inicio de la visita" else "este cambio")
        if (a.capturas > 0) {
            add(if (a.capturas == 1) "1 captura que depende de él" else "${a.capturas} capturas que dependen de él")
        }
        if (a.fotos > 0) {
            add(if (a.fotos == 1) "1 foto sin subir" else "${a.fotos} fotos sin subir")
        }
    }
    // Joins the parts as "a, b y c". For example, esVisita true, capturas 2 and fotos 1 give "Se
    // apartan el inicio de la visita, 2 capturas que dependen de él y 1 foto sin subir." A single
    // part gets no "y".
    return "Se apartan " +
        (if (partes.size == 1) partes[0] else partes.dropLast(1).joinToString(", ") + " y " + partes.last()) +
        ". Dejan de intentarse y pasan a «Capturas no entregadas»: no se borra nada, se pueden leer aquí, compartir o mandar a soporte. Úsalo sólo si el servidor no lo va a aceptar (si el rechazo puede resolverse, por ejemplo con un permiso, mejor «Reintentar»)."
}

/**
 * Plain-text report of the undelivered groups for support. The version and device strings come
 * from the caller.
 */
fun textoNoEntregadasParaSoporte(
    grupos: List<CapturasNoEntregadas.Grupo>,
    version: String,
    equipo: String,
): String = buildString {
    append("Acoply campo $version, $equipo.\n")
    append("Capturas no entregadas (apartadas en el teléfono, sin borrar): ${grupos.size} grupo(s).\n")
    for (grupo in grupos) {
        // A null motivo is written as "sin motivo", so every group still gets a complete line.
        append("· ${grupo.padre.kind} ${grupo.padre.client_uuid}: ${grupo.padre.motivo ?: "sin motivo"}")
        append("; dependían ${grupo.dependientes.size}, fotos ${grupo.fotos.size}")
        // The set-aside time is appended only when apartadaEn is not null.
        grupo.apartadaEn?.let { append("; apartada $it") }
        // One line per group. The trimEnd below removes the last newline, so the report never ends
        // with a blank line.
        append('\n')
    }
}.trimEnd()

/**
 * Lists each undelivered group with its parent, reason, dependants and photos, and returns share,
 * support and return actions to the caller.
 */
@Composable
private fun TarjetaNoEntregadas(
    grupos: List<CapturasNoEntregadas.Grupo>,
    alCompartir: () -> Unit,
    alAvisar: () -> Unit,
    alDevolver: (CapturasNoEntregadas.Grupo) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("Capturas no entregadas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                "El servidor no las aceptó y las apartaste. No se borraron: siguen en el teléfono, no se intentan más y no cuentan como «sin subir».",
                color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall,
            )
            Text(
                TEXTO_NO_DESINSTALES,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            grupos.forEach { g ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    Text(g.padre.resumen, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                    // The reason text is produced by RepositorioCampo.motivoLegible from the
                    // parent's motivo and respuesta_servidor.
                    Text(
                        RepositorioCampo.motivoLegible(g.padre.motivo, g.padre.respuesta_servidor),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    g.dependientes.forEach { d ->
                        Text("· ${d.resumen}", color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall)
                    }
                    if (g.fotos.isNotEmpty()) {
                        // Photos are maps. A photo counts as from another capture only when the
                        // string form of "de_otra_captura" is "true", so a missing key counts as
                        // not. For example, 3 photos with 1 flagged give "· 3 fotos (1 de otra
                        // captura de la visita)".
                        val deOtraCaptura = g.fotos.count { it["de_otra_captura"]?.toString() == "true" }
                        Text(
                            (if (g.fotos.size == 1) "· 1 foto" else "· ${g.fotos.size} fotos") +
                                (if (deOtraCaptura > 0) " ($deOtraCaptura de otra captura de la visita)" else ""),
                            color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Each group has its own button, and the button passes that whole group to
                    // alDevolver.
                    TextButton(onClick = { alDevolver(g) }) { Text("Devolver al reintento") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = alCompartir) { Text("Compartir") }
                OutlinedButton(onClick = alAvisar) { Text("Avisar a soporte") }
            }
        }
    }
}

/**
 * Same joining as the set-aside text. A parent with 1 dependant and 2 photos gives "Vuelven
 * «resumen», 1 captura que depende de ella y 2 fotos." Empty lists of dependants or photos are
 * left out.
 */
fun textoConfirmarDevolver(g: CapturasNoEntregadas.Grupo): String {
    val partes = buildList {
        add("«${g.padre.resumen}»")
        if (g.dependientes.isNotEmpty()) {
            add(if (g.dependientes.size == 1) "1 captura que depende de ella" else "${g.dependientes.size} capturas que dependen de ella")
        }
        if (g.fotos.isNotEmpty()) {
            add(if (g.fotos.size == 1) "1 foto" else "${g.fotos.size} fotos")
        }
    }
    return "Vuelven " +
        (if (partes.size == 1) partes[0] else partes.dropLast(1).joinToString(", ") + " y " + partes.last()) +
        ". Úsalo sólo si lo que la detuvo ya se resolvió (un permiso, la huerta otra vez asignada). No se manda nada hasta que toques «Reintentar» en «Por revisar»."
}
