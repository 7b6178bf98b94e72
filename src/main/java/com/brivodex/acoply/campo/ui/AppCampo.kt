/*
 * Compose root of the field app. It chooses exactly one screen from two flows of the view model:
 * the UI state and the drain state. One-shot model events are wired to snackbars and URL opening
 * here, at the root. Inside a session it builds the top bar, with a pending-count pill and an
 * overflow menu, then the banners, the current screen's content and the logout confirmation
 * dialog. The snackbar host is created once and shared by the sign-in scaffold, the session
 * scaffold and the event collector. Plain helper functions format the pill text and the logout
 * dialog, and share a file through FileProvider.
 */
package com.brivodex.acoply.campo.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.CierreConPendientes
import com.brivodex.acoply.campo.EstadoUi
import com.brivodex.acoply.campo.Pantalla
import com.brivodex.acoply.campo.PantallaAplicacionesYTareas
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.drenado.EstadoDrenado
import com.brivodex.acoply.campo.drenado.EstadoPendientes
import com.brivodex.acoply.campo.sesion.EstadoSesion
import com.brivodex.acoply.campo.ui.visita.ContenidoDeVisita
import java.io.File

/**
 * Raíz de la app de campo: según el estado muestra una sola pantalla.
 *
 * Orden estricto: error al preparar > llave ilegible > cargando >
 * drenado > sin sesión > con sesión. El drenado va ANTES que toda sesión.
 *
 * @param abrirUrl abre una URL; lo usan los eventos del modelo y el drenado.
 */
@Composable
fun AppCampo(vm: CampoViewModel, abrirUrl: (String) -> Unit) {
    // Both flows are collected lifecycle-aware, so collection pauses while the UI is below
    // STARTED, and the `when` below recomposes whenever either flow emits.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val drenado by vm.drenado.collectAsStateWithLifecycle()
    // The host is remembered here rather than in a scaffold, so a snackbar triggered by an event
    // shows in whichever scaffold is currently on screen.
    val avisos = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Eventos efímeros del modelo. Se recogen en la raíz, no en una
    // pantalla concreta.
    LaunchedEffect(vm) {
        // The effect is keyed only on `vm`, so the collector keeps the `abrirUrl`, scope and
        // context captured at first launch until the view model instance changes.
        vm.eventos.collect(
            EmisorDeEventos(
                abrirUrl = abrirUrl,
                alcance = scope,
                contexto = ctx,
                avisos = avisos,
            ),
        )
    }

    when {
        // The first true branch wins, so branch order is the priority. For example, a visible
        // drain with no session still shows the drain screen, and an unready state shows the
        // spinner even if the drain is visible.
        ui.errorAlPreparar != null -> Centro {
            Text(
                text = ui.errorAlPreparar!!,
                modifier = Modifier.padding(24.dp),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // An unreadable key is checked after the preparation error but before `listo`, so its
        // screen can appear while loading has not finished.
        ui.llaveIlegible != null -> PantallaLlaveIlegible(ui, vm)
        !ui.listo -> Centro { CircularProgressIndicator() }
        // The drain screen is tested before any session check, so it replaces both the sign-in and
        // the signed-in screens.
        drenado.visible -> PantallaDrenado(vm, abrirUrl)
        // The sign-in screen gets its own Scaffold so snackbars from events have a host and the
        // screen receives inset padding.
        ui.sesion is EstadoSesion.SinSesion -> Scaffold(
            snackbarHost = { SnackbarHost(avisos) },
        ) { pad ->
            PantallaEntrar(ui, vm, Modifier.padding(pad))
        }
        else -> ConSesion(ui, vm, avisos)
    }
}

/**
 * Fills all available space and centers a single child; used for the preparation error and the
 * loading spinner.
 */
@Composable
private fun Centro(contenido: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) { contenido() }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ConSesion(
    ui: EstadoUi,
    vm: CampoViewModel,
    avisos: SnackbarHostState,
) {
    // Back is intercepted only when the navigation stack holds more than one screen; at the root
    // the system handles back.
    BackHandler(enabled = ui.pila.size > 1, onBack = vm::atras)
    // Read once into a local so the title, the pill's tap logic and the content all see the same
    // screen in this composition, and so smart casts such as `pantalla.titulo` compile.
    val pantalla = ui.pantalla
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (pantalla) {
                            // This `when` is used as a value, so the compiler requires every
                            // screen type to be covered; adding a screen type also needs a branch
                            // in the content `when` below.
                            Pantalla.Huertas -> "Mis huertas"
                            is Pantalla.Huerta -> "Huerta"
                            is Pantalla.RegistrarLabor -> "Registrar labor"
                            Pantalla.Pendientes -> "Sin subir"
                            Pantalla.PorRevisar -> "Por revisar"
                            is PantallaDeVisita -> pantalla.titulo
                            is PantallaAplicacionesYTareas -> pantalla.titulo
                        },
                    )
                },
                navigationIcon = {
                    if (ui.pila.size > 1) {
                        // The arrow appears under the same `pila.size > 1` condition as the
                        // BackHandler, so both paths call `vm.atras` in the same cases.
                        IconButton(onClick = vm::atras) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás")
                        }
                    }
                },
                actions = {
                    val drenadoActual by vm.drenado.collectAsStateWithLifecycle()
                    ContadorPendientes(
                        n = ui.pendientes,
                        fotos = ui.fotosPendientes,
                        anteriorSinSubir = !drenadoActual.hecho,
                        anteriorCuantas = cuantasDeLaAnterior(drenadoActual),
                        alTocar = {
                            when {
                                // Sin nada propio pendiente pero con la versión
                                // anterior sin drenar, se reabre el drenado.
                                ui.pendientes == 0L && ui.fotosPendientes == 0L &&
                                    !drenadoActual.hecho ->
                                    vm.reabrirDrenado()
                                // There is no else branch, so a tap while already on Pendientes
                                // does nothing. With own items pending and the previous version
                                // undrained, the tap goes to Pendientes, not to the drain.
                                pantalla != Pantalla.Pendientes ->
                                    vm.ir(Pantalla.Pendientes)
                            }
                        },
                    )
                    MenuGeneral(ui, vm)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
        snackbarHost = { SnackbarHost(avisos) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .consumeWindowInsets(pad)
                .imePadding()
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The same `motor.enCurso` flag disables "Sincronizar ahora" in the menu, so the bar
            // shows exactly when a manual sync is unavailable.
            if (ui.motor.enCurso) LinearProgressIndicator(Modifier.fillMaxWidth())
            Column(
                Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Sesión vencida: no expulsa (se sigue capturando) pero avisa
                // y ofrece entrar de nuevo.
                if (ui.sesion is EstadoSesion.Vencida) {
                    // An expired session does not leave this screen; the banner sits above the
                    // content and offers signing in again in place.
                    Aviso(
                        "Tu sesión venció. Sigues pudiendo capturar; para subir " +
                            "lo que está pendiente entra de nuevo con la misma cuenta.",
                        fondo = LocalColoresNeo.current.avisoSuave,
                        frente = LocalColoresNeo.current.aviso,
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        // The sign-in error line is shown only while `errorEntrar` is non-null.
                        ui.errorEntrar?.let {
                            Text(it, color = MaterialTheme.colorScheme.error)
                        }
                        // Disabled while `entrando` is true, so repeated taps cannot start a
                        // second sign-in.
                        TextButton(
                            vm::entrar,
                            enabled = !ui.entrando,
                        ) { Text("Entrar") }
                    }
                }
                // Sin llave pública se puede capturar pero no sincronizar.
                if (ui.faltaLlave) {
                    // This banner is informational only and offers no action; it shows whenever
                    // `faltaLlave` is true, regardless of session state.
                    Aviso(
                        "Esta compilación no trae la llave pública de Acoply: puede " +
                            "capturar, no sincronizar.",
                        fondo = MaterialTheme.colorScheme.errorContainer,
                        frente = MaterialTheme.colorScheme.onErrorContainer,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // Field notices are shown only on the root orchards screen.
                if (pantalla == Pantalla.Huertas) AvisosDeCampo(vm)
            }

            // The content follows the banners inside the same padded, IME-aware column; each
            // screen receives only what it needs, such as an id or the current state.
            when (pantalla) {
                Pantalla.Huertas -> PantallaHuertas(ui, vm)
                is Pantalla.Huerta -> PantallaHuerta(pantalla.id, vm)
                is Pantalla.RegistrarLabor ->
                    PantallaRegistrarLabor(pantalla.huertaId, vm)
                Pantalla.Pendientes -> PantallaPendientes(ui, vm)
                Pantalla.PorRevisar -> PantallaPorRevisar(vm)
                is PantallaDeVisita -> ContenidoDeVisita(pantalla, ui, vm)
                is PantallaAplicacionesYTareas ->
                    ContenidoAplicacionesYTareas(pantalla, vm)
            }
        }
    }

    // The dialog is composed outside the Scaffold and stays up for as long as `confirmarCierre` is
    // non-null.
    ui.confirmarCierre?.let { p ->
        DialogoCierre(p, vm)
    }
}

/**
 * Píldora del contador de pendientes: color de aviso si queda algo sin subir
 * (propio o de la versión anterior), de éxito si no. Al tocarla llama a
 * [alTocar]; la descripción para lectores de pantalla incluye el conteo de
 * fotos.
 */
@Composable
private fun ContadorPendientes(
    n: Long,
    fotos: Long,
    anteriorSinSubir: Boolean,
    anteriorCuantas: Int?,
    alTocar: () -> Unit,
) {
    val neo = LocalColoresNeo.current
    // Any own capture, any photo, or an undrained previous version makes the pill a warning. For
    // example, n=0, fotos=0 and a previous version not yet drained still gives the warning colors.
    val hay = n > 0 || fotos > 0 || anteriorSinSubir
    val texto = textoContador(n, fotos, anteriorSinSubir, anteriorCuantas)
    val fondo = if (hay) neo.avisoSuave else neo.exitoSuave
    val tinta = if (hay) neo.aviso else neo.exito

    // Once any own item exists, the spoken text states both counts, even a zero one: n=3, fotos=0
    // with the previous version pending reads "3 capturas y 0 fotos sin subir, y capturas de la
    // versión anterior".
    val descripcion = when {
        !hay -> "Todo subido"
        n > 0 || fotos > 0 ->
            "$n capturas y $fotos fotos sin subir" +
                if (anteriorSinSubir) ", y capturas de la versión anterior" else ""
        else -> "Capturas de la versión anterior sin subir"
    }

    // `minimumInteractiveComponentSize` comes before `clickable` so the touch target is enlarged,
    // and the content description gives screen readers the fuller sentence instead of the short
    // pill text.
    Pildora(
        texto = texto,
        fondo = fondo,
        tinta = tinta,
        modifier = Modifier
            .padding(end = 4.dp)
            .minimumInteractiveComponentSize()
            .clickable(role = Role.Button, onClick = alTocar)
            .semantics { contentDescription = descripcion },
    )
}

/**
 * Texto de la píldora. «Al día» sólo cuando no queda nada sin subir, ni
 * propio ni de la versión anterior.
 */
internal fun textoContador(
    n: Long,
    fotos: Long,
    anteriorSinSubir: Boolean,
    anteriorCuantas: Int?,
): String = when {
    // Own items take precedence, so the previous version appears in the text only when both own
    // counts are zero. For example, n=2 and fotos=3 gives "2 sin subir · " followed by the photo
    // phrase.
    fotos > 0 && n > 0 -> "$n sin subir · ${fotos.cuantasFotos()}"
    fotos > 0 -> "${fotos.cuantasFotos()} sin subir"
    n > 0 -> "$n sin subir"
    // An `anteriorCuantas` of 5 gives "5 de la versión anterior"; a null or zero count falls back
    // to the generic "Versión anterior sin subir".
    anteriorSinSubir -> anteriorCuantas
        ?.takeIf { it > 0 }
        ?.let { "$it de la versión anterior" }
        ?: "Versión anterior sin subir"

    else -> "Al día"
}

/**
 * Cuántas capturas de la versión anterior quedan: el total contado si lo hay;
 * si no, el último conocido.
 */
fun cuantasDeLaAnterior(e: EstadoDrenado): Int? =
    when (val c = e.pendientes) {
        is EstadoPendientes.Contado -> c.total
        else -> e.ultimoConocido
    }

/** Menú ⋮ de la barra: sincronizar, sin subir, por revisar, abrir la web y cerrar sesión. */
@Composable
private fun MenuGeneral(ui: EstadoUi, vm: CampoViewModel) {
    // Open state is local to this composable; every item sets it to false before calling the view
    // model, so the menu closes on any choice.
    var abierto by remember { mutableStateOf(false) }
    IconButton(onClick = { abierto = true }) {
        Icon(Icons.Filled.MoreVert, contentDescription = "Más")
    }
    DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
        // Disabled while the engine is running, matching the progress bar shown under the top bar.
        DropdownMenuItem(
            text = { Text("Sincronizar ahora") },
            enabled = !ui.motor.enCurso,
            onClick = {
                abierto = false
                vm.sincronizar()
            },
        )
        // The count shown is `ui.pendientes` only; pending photos are not included.
        DropdownMenuItem(
            text = { Text("Sin subir (${ui.pendientes})") },
            onClick = {
                abierto = false
                vm.ir(Pantalla.Pendientes)
            },
        )
        val huerfanas by vm.huerfanas.collectAsStateWithLifecycle()
        // Adds the rejected captures to the names held by every orphan group. For example,
        // `porRevisar`=2 with orphan groups of 3 and 1 names shows "Por revisar (6)".
        val rechazadas = ui.porRevisar + huerfanas.sumOf { it.nombres.size }
        DropdownMenuItem(
            text = { Text("Por revisar ($rechazadas)") },
            onClick = {
                abierto = false
                vm.ir(Pantalla.PorRevisar)
            },
        )
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text("Abrir el sitio web") },
            onClick = {
                abierto = false
                vm.abrirWeb()
            },
        )
        HorizontalDivider()
        // Logout goes through `pedirCierre`, not `cerrarSesion`; whether a confirmation appears
        // depends on `ui.confirmarCierre`, which is rendered at the end of ConSesion.
        DropdownMenuItem(
            text = { Text("Cerrar sesión") },
            onClick = {
                abierto = false
                vm.pedirCierre()
            },
        )
    }
}

/**
 * Confirmación de cierre de sesión cuando quedan capturas sin subir o no
 * entregadas.
 */
@Composable
private fun DialogoCierre(
    p: CierreConPendientes,
    vm: CampoViewModel,
) {
    // Tapping outside or pressing back cancels. "Sincronizar primero" cancels before starting the
    // sync, so the dialog closes and the sync then runs on the session screen.
    AlertDialog(
        onDismissRequest = vm::cancelarCierre,
        confirmButton = {
            TextButton(onClick = vm::cerrarSesion) { Text("Cerrar de todos modos") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    vm.cancelarCierre()
                    vm.sincronizar()
                },
            ) { Text("Sincronizar primero") }
        },
        title = { Text(tituloCierre(p)) },
        text = { Text(textoCierre(p)) },
    )
}

/** Título del diálogo de cierre según lo que quede pendiente. */
internal fun tituloCierre(p: CierreConPendientes): String = when {
    // Unsent captures win the title even when undelivered ones also exist. With `sinSubir`=0 and
    // `noEntregadas`=1, the title is "Hay 1 captura no entregada en este teléfono".
    p.sinSubir > 0 ->
        if (p.sinSubir == 1L) "Hay 1 captura sin subir" else "Hay ${p.sinSubir} capturas sin subir"
    p.noEntregadas == 1L -> "Hay 1 captura no entregada en este teléfono"
    else -> "Hay ${p.noEntregadas} capturas no entregadas en este teléfono"
}

/**
 * Each paragraph is appended only when its count is positive, so the body can hold one paragraph,
 * both, or none.
 */
internal fun textoCierre(p: CierreConPendientes): String = buildString {
    if (p.sinSubir > 0) {
        append(
            "Si cierras sesión, lo capturado se queda guardado en este teléfono y se " +
                "sube cuando vuelvas a entrar con ESTA misma cuenta. Lo más seguro es " +
                "sincronizar antes, con señal.",
        )
    }
    if (p.noEntregadas > 0) {
        // Verbo y pronombre concuerdan con el número de capturas.
        if (this.isNotEmpty()) append("\n\n")
        // A single flag picks the singular or plural noun, the verb ending ("se queda" or "se
        // quedan") and the pronoun ("compártela" or "compártelas"). For example, 2 gives "se
        // quedan aquí, pero compártelas".
        val uno = p.noEntregadas == 1L
        append(
            (
                if (uno) {
                    "Además, 1 captura no entregada (en «Por revisar») sólo está en este teléfono: "
                } else {
                    "Además, ${p.noEntregadas} capturas no entregadas (en «Por revisar») " +
                        "sólo están en este teléfono: "
                }
                ) +
                "se queda${if (uno) "" else "n"} aquí, pero " +
                (if (uno) "compártela" else "compártelas") +
                " o avisa a soporte antes, y no desinstales Acoply ni borres sus datos.",
        )
    }
}

/**
 * Comparte un archivo con un selector, vía FileProvider (`content://` con
 * permiso de lectura temporal) y con el tipo MIME indicado.
 */
internal fun compartirArchivo(
    contexto: Context,
    archivo: File,
    tipo: String,
) {
    // The authority is the package name plus ".compartir"; FileProvider throws
    // IllegalArgumentException if no provider is declared with that authority or if the file lies
    // outside its configured paths.
    val uri = FileProvider.getUriForFile(
        contexto,
        "${contexto.packageName}.compartir",
        archivo,
    )
    val enviar = Intent(Intent.ACTION_SEND).apply {
        type = tipo
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser also carries the read grant so it reaches the chosen target. NEW_TASK lets the
    // activity start even when `contexto` is not an Activity.
    contexto.startActivity(
        Intent.createChooser(enviar, "Compartir capturas no entregadas")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}
