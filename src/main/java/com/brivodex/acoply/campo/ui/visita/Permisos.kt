package com.brivodex.acoply.campo.ui.visita

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Estado de un permiso de la app, con su secuencia: explicar -> el prompt
 * del sistema -> "vas a Ajustes".
 *
 * Funciona con un solo permiso o un conjunto (la ubicación pide fino y
 * grueso juntos): si queda al menos uno concedido, se considera otorgado.
 */
@Stable
class Permiso internal constructor(
    private val context: Context,
    private val permisos: Array<String>,
) {
    /**
     * Read fresh on each access and not observed by Compose. One granted entry is enough: with
     * only coarse location granted, this is true.
     */
    val estaConcedido: Boolean
        get() = permisos.any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    internal var explicando by mutableStateOf(false)
    internal var mandarAAjustes by mutableStateOf(false)
    /**
     * Plain field, not state: it only holds the pending callback between the request and the
     * result.
     */
    internal var alConceder: (() -> Unit)? = null

    /**
     * Pide el permiso si hace falta (explicación de por medio) y ejecuta
     * [alConceder] al final, fuera de composición.
     */
    fun solicitar(alConceder: () -> Unit) {
        // When already granted, the callback runs at once and no dialog is shown.
        if (estaConcedido) {
            alConceder()
        } else {
            this.alConceder = alConceder
            // A second call before the result replaces the pending callback.
            explicando = true
        }
    }
}

/**
 * Recuerda un [Permiso] para los permisos dados, con el diálogo que explica
 * para qué se piden y el atajo a Ajustes cuando el sistema ya no los vuelve
 * a pedir.
 */
@Composable
fun rememberPermiso(
    permisos: Array<String>,
    titulo: String,
    explicacion: String,
): Permiso {
    val context = LocalContext.current
    // Keyed by the joined names because arrays compare by identity, and callers build a new array
    // on each recomposition. The context from the first composition is kept.
    val permiso = remember(permisos.joinToString()) { Permiso(context, permisos) }

    val lanzador = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { resultado ->
        if (resultado.values.any { it }) {
            // Any single granted entry counts as success, matching estaConcedido.
            permiso.alConceder?.invoke()
        } else {
            // Never ask again: solo queda el atajo a Ajustes
            val actividad = context.actividad()
            // Checked only after a denial: if no permission in the set still wants a rationale,
            // the system will not show its prompt again, so only the Settings route remains. With
            // no Activity in the context chain, this stays false and no Settings dialog appears.
            val sinRationale = actividad != null && permisos.none {
                ActivityCompat.shouldShowRequestPermissionRationale(actividad, it)
            }
            if (sinRationale) permiso.mandarAAjustes = true
        }
        // Cleared after every result, granted or not, so an old callback never runs on a later
        // request.
        permiso.alConceder = null
    }

    if (permiso.explicando) {
        AlertDialog(
            onDismissRequest = { permiso.explicando = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        permiso.explicando = false
                        lanzador.launch(permisos)
                    },
                ) { Text("Permitir") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        permiso.explicando = false
                        permiso.alConceder = null
                    },
                ) { Text("Ahora no") }
            },
            title = { Text(titulo) },
            text = { Text(explicacion) },
        )
    }
    if (permiso.mandarAAjustes) {
        AlertDialog(
            onDismissRequest = { permiso.mandarAAjustes = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        permiso.mandarAAjustes = false
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    },
                ) { Text("Abrir Ajustes") }
            },
            dismissButton = {
                TextButton(onClick = { permiso.mandarAAjustes = false }) { Text("Cerrar") }
            },
            title = { Text(titulo) },
            text = {
                Text(
                    "Te negaste a darle permiso y el teléfono ya no lo vuelve a pedir. " +
                        "Puedes dárselo desde Ajustes > Acoply > Permisos.",
                )
            },
        )
    }
    return permiso
}

/**
 * Permiso de cámara para las fotos de la visita.
 */
@Composable
fun rememberPermisoDeCamara() = rememberPermiso(
    arrayOf(Manifest.permission.CAMERA),
    titulo = "Usar la cámara",
    explicacion = "Acoply usa la cámara para las fotos de la visita: el daño, la plaga, la hoja. " +
        "Las fotos se guardan cifradas en este teléfono y suben a tu organización cuando hay " +
        "señal. Sin este permiso puedes elegirlas de la galería.",
)

/**
 * Permiso de ubicación (fina y gruesa) para anotar dónde está cada hallazgo
 * y dónde se cerró la visita.
 */
@Composable
fun rememberPermisoDeUbicacion() = rememberPermiso(
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
    titulo = "Usar la ubicación",
    explicacion = "Acoply anota dónde está cada hallazgo y dónde se cerró la visita, con el GPS " +
        "del teléfono (funciona sin señal de datos). Sólo la lee cuando tocas el botón; nunca " +
        "en segundo plano. Sin este permiso la visita se captura igual, sin ubicación.",
)

/**
 * Follows the ContextWrapper chain down to an Activity; returns null if there is none.
 */
private fun Context.actividad(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.actividad()
    else -> null
}
