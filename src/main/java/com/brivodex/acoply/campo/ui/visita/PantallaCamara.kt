/*
 * Shows a live back-camera preview for one visit and takes photos one at a time, writing each into
 * a file from FotosDeCamara.nuevo and handing the saved file to the visit view model. Without
 * camera permission it shows a request screen and returns early; granting flips local state so the
 * camera branch composes. The camera provider is fetched once in a LaunchedEffect, bound to the
 * screen lifecycle with a remembered preview and ImageCapture, and unbound on dispose. The shutter
 * stays disabled until binding succeeds and while a capture is pending, so two captures never run
 * at once.
 */
package com.brivodex.acoply.campo.ui.visita

import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.fotos.FotosDeCamara
import com.brivodex.acoply.campo.ui.cuantasFotos
import com.brivodex.acoply.campo.visita.VisitaViewModel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Cámara directa para las fotos de la visita. Cada foto tomada suma al conteo y se entrega a
 * `guardarFotoDeCamara`; "Listo" vuelve atrás. Al salir, `GuardarAvanceAlSalir` guarda el avance.
 */
@Composable
fun PantallaCamara(
    visitaId: String,
    hallazgo: String?,
    vm: CampoViewModel,
) {
    val visitaVm = visitaViewModel(visitaId, vm)
    val permiso = rememberPermisoDeCamara()
    // Seeded from the permission state only on first composition; after that only the solicitar
    // callback changes it, and only to true.
    var concedido by remember { mutableStateOf(permiso.estaConcedido) }
    // Called before the permission branch, so the save-on-exit behaviour is in the composition
    // whether or not the camera is shown.
    GuardarAvanceAlSalir(visitaVm)

    if (!concedido) {
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TituloDeSeccion(
                "La cámara necesita permiso",
                "Acoply la usa sólo para las fotos de la visita. Mientras tanto puedes elegir fotos de la galería.",
            )
            BotonPrincipal("Permitir la cámara", { permiso.solicitar { concedido = true } }, Modifier.fillMaxWidth())
            BotonSecundario("Volver", { vm.atras() }, Modifier.fillMaxWidth())
        }
        // Returning here keeps every remember and effect below out of the composition, so the
        // camera provider is never requested while permission is missing.
        return
    }

    val context = LocalContext.current
    val ciclo = LocalLifecycleOwner.current
    val enProceso by visitaVm.fotosEnProceso.collectAsStateWithLifecycle()

    // Counts only shots whose file was written in this screen instance; it starts again at zero
    // whenever the screen re-enters composition.
    var tomadas by remember { mutableIntStateOf(0) }
    var guardando by remember { mutableStateOf(false) }
    var errorCamara by remember { mutableStateOf<String?>(null) }

    // Creados una vez por pantalla: el preview que enlaza y la captura que dispara.
    val preview = remember { PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }
    // Targets 2048x1536; if the device lacks that size, the fallback rule takes the closest
    // smaller size, or the closest larger one when none is smaller.
    val capture = remember {
        ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(2048, 1536),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                        ),
                    )
                    .build(),
            )
            .build()
    }
    // Non-null only after a successful bind; it both enables the shutter and tells onDispose
    // whether there is anything to unbind.
    var proveedorListo by remember { mutableStateOf<ProcessCameraProvider?>(null) }

    LaunchedEffect(Unit) {
        // Espera al proveedor de cámara; un fallo al obtenerlo se trata como null.
        val provider = suspendCoroutine<ProcessCameraProvider?> { cont ->
            val futuro = ProcessCameraProvider.getInstance(context)
            futuro.addListener(
                { cont.resume(runCatching { futuro.get() }.getOrNull()) },
                ContextCompat.getMainExecutor(context),
            )
        }
        if (provider == null) {
            errorCamara = "No se pudo abrir la cámara. Cierra otras apps que la usen y vuelve a entrar."
            return@LaunchedEffect
        }
        runCatching {
            // Clears any use cases already bound through the shared provider before binding this
            // screen's preview and capture.
            provider.unbindAll()
            val encuadre = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
            // Tying the binding to the lifecycle owner lets the camera follow its start and stop;
            // any exception here lands in onFailure and leaves proveedorListo null.
            provider.bindToLifecycle(ciclo, CameraSelector.DEFAULT_BACK_CAMERA, encuadre, capture)
            proveedorListo = provider
        }.onFailure {
            errorCamara = "No se pudo abrir la cámara. Cierra otras apps que la usen y vuelve a entrar."
        }
    }
    DisposableEffect(Unit) {
        // If the effect was cancelled or failed before binding, proveedorListo is still null and
        // nothing is unbound.
        onDispose { proveedorListo?.unbindAll() }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory returns the remembered PreviewView, which is the same surface the Preview
        // use case was given.
        AndroidView(factory = { preview }, modifier = Modifier.fillMaxSize())

        errorCamara?.let {
            Text(
                it,
                color = Color.White,
                modifier = Modifier.align(Alignment.TopCenter).padding(16.dp)
                    .background(Color(0xAA000000)).padding(10.dp),
            )
        }

        // Controles: disparador central, conteo + guardando a la izquierda, Listo a la derecha.
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Color(0x99000000)).padding(horizontal = 20.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(Modifier.weight(1f).heightIn(min = 56.dp), verticalArrangement = Arrangement.Center) {
                // tomadas is the local count of saved files, while enProceso comes from the view
                // model and counts photos still being handled after handoff.
                Text(cuantasFotos(tomadas), color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                if (enProceso > 0) {
                    Text("guardando $enProceso…", color = Color.White, style = MaterialTheme.typography.bodySmall)
                }
            }
            Box(
                Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(if (guardando) Color.Gray else Color.White)
                    .border(5.dp, Color(0xFFBDBDBD), CircleShape)
                    .clickable(enabled = proveedorListo != null && !guardando) {
                        // The enabled flag is only applied on recomposition, so this check plus
                        // setting guardando before takePicture makes a second tap that arrives
                        // first do nothing.
                        if (guardando) return@clickable
                        guardando = true
                        // A new destination file per shot, derived from the visit id and the
                        // optional finding.
                        val destino = FotosDeCamara.nuevo(context, visitaId, hallazgo)
                        // Callbacks run on the main executor, so the Compose state writes inside
                        // them happen on the main thread.
                        capture.takePicture(
                            ImageCapture.OutputFileOptions.Builder(destino).build(),
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageSavedCallback {
                                // Re-enables the shutter, bumps the counter, then passes the file
                                // to the view model; for example, after three successful saves the
                                // label is built from cuantasFotos(3).
                                override fun onImageSaved(resultado: ImageCapture.OutputFileResults) {
                                    guardando = false
                                    tomadas += 1
                                    visitaVm.guardarFotoDeCamara(destino, hallazgo)
                                }

                                // Deletes the partial file so no broken photo is left at the
                                // destination, then re-enables the shutter and shows a retry
                                // message.
                                override fun onError(error: ImageCaptureException) {
                                    guardando = false
                                    destino.delete()
                                    errorCamara = "No se pudo tomar la foto. Inténtalo otra vez."
                                }
                            },
                        )
                    }
                    .semantics { contentDescription = "Tomar foto"; role = Role.Button },
            )
            Box(Modifier.weight(1f).heightIn(min = 56.dp), contentAlignment = Alignment.CenterEnd) {
                // Only navigates back; the visit progress is saved by GuardarAvanceAlSalir when
                // the screen leaves composition.
                BotonPrincipal("Listo", onClick = { vm.atras() })
            }
        }
    }
}
