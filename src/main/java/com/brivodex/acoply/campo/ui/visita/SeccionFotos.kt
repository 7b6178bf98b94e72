/*
 * Shows a visit's photos as a summary line, a grid of tappable thumbnails and, when editable,
 * camera and gallery buttons. Counts come from the photo list, and the in-progress count comes
 * from VisitaViewModel. Taps navigate through CampoViewModel. Gallery picks go back to the visit
 * view model with the same hallazgo. GuardarAvanceAlSalir is separate: it calls guardarAvance when
 * the lifecycle stops and when it leaves composition.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.dominio.visita.FotoDeVisita
import com.brivodex.acoply.campo.ui.LocalColoresNeo
import com.brivodex.acoply.campo.ui.cuantasFotos
import com.brivodex.acoply.campo.visita.VisitaViewModel

/** Sección de fotos de la visita: resumen, miniaturas y botones de cámara y galería. */
@Composable
fun SeccionFotos(
    fotos: List<FotoDeVisita>,
    hallazgo: String?,
    editable: Boolean,
    visitaVm: VisitaViewModel,
    vm: CampoViewModel,
) {
    // Collected with lifecycle awareness, so this value only drives the "guardando" suffix of the
    // summary.
    val enProceso by visitaVm.fotosEnProceso.collectAsStateWithLifecycle()
    val permisoCamara = rememberPermisoDeCamara()
    // The launcher is registered during composition and returns at most MAX_GALERIA URIs. An empty
    // list, as when the picker is closed without choosing, saves nothing.
    val selector = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_GALERIA),
    ) { uris ->
        if (uris.isNotEmpty()) visitaVm.guardarFotosDeGaleria(uris, hallazgo)
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val sinSubir = fotos.count { !it.subida }
        val sinDescribir = fotos.count { it.sinDescribir }
        // Zero counts are left out. For example, 5 photos with 2 not uploaded, none undescribed
        // and 1 in progress give cuantasFotos(5) + " · 2 sin subir · guardando 1…". With no photos
        // the line starts with "Sin fotos", but the saving suffix can still appear.
        val resumen = buildString {
            append(if (fotos.isEmpty()) "Sin fotos" else cuantasFotos(fotos.size))
            if (sinSubir > 0) append(" · $sinSubir sin subir")
            if (sinDescribir > 0) append(" · $sinDescribir sin describir")
            if (enProceso > 0) append(" · guardando $enProceso…")
        }
        Text(resumen, color = LocalColoresNeo.current.tenue,
            style = MaterialTheme.typography.bodyMedium)

        if (fotos.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (foto in fotos) {
                    Box(
                        Modifier
                            .clickable {
                                // The route carries both the visit id and the photo id, so the
                                // photo screen can find the photo within its visit.
                                vm.ir(PantallaDeVisita.Foto(visitaVm.visitaId, foto.fotoId))
                            }
                            .semantics {
                                // Gives screen readers the state text plus the description flag,
                                // for example "Foto, <estado>, sin describir".
                                contentDescription =
                                    "Foto, ${textoEstadoFoto(foto.estado)}" +
                                            if (foto.sinDescribir) ", sin describir" else ", descrita"
                            },
                    ) {
                        Miniatura(foto, 96.dp)
                        // Overlays the status pill on the thumbnail's bottom-start corner, inset
                        // by 4dp.
                        Box(Modifier.align(Alignment.BottomStart).padding(4.dp)) {
                            PildoraFoto(foto)
                        }
                    }
                }
            }
        }

        // Only the buttons depend on editable. The thumbnails above stay tappable either way.
        if (editable) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Navigation to the camera screen is passed to permisoCamara.solicitar as its
                // callback rather than run directly, and it carries the hallazgo.
                BotonPrincipal(
                    texto = "Tomar fotos",
                    onClick = {
                        permisoCamara.solicitar {
                            vm.ir(PantallaDeVisita.Camara(visitaVm.visitaId, hallazgo))
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                // The request asks for images only. The limit of 20 comes from the contract given
                // to the launcher.
                BotonSecundario(
                    texto = "Galería",
                    onClick = {
                        selector.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                            ),
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** Máximo de fotos por selección de galería. */
private const val MAX_GALERIA = 20

/** Guarda el avance cuando la app pasa a segundo plano y al salir de la pantalla. */
@Composable
fun GuardarAvanceAlSalir(visitaVm: VisitaViewModel) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both values, so if either changes, the old observer is removed and progress is
    // saved in onDispose before a new observer is registered.
    DisposableEffect(visitaVm, lifecycle) {
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_STOP) visitaVm.guardarAvance()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Saving here covers leaving the screen, which ON_STOP alone does not. Going to the
            // background and then leaving calls guardarAvance twice.
            visitaVm.guardarAvance()
        }
    }
}
