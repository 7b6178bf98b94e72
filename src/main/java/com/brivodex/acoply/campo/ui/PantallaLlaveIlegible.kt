package com.brivodex.acoply.campo.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.EstadoUi
import com.brivodex.acoply.campo.LlaveSinAbrir

/**
 * Pantalla que se muestra cuando no se puede abrir la llave de lo guardado.
 * Ofrece reintentar, avisar a soporte o, tras confirmarlo, empezar de nuevo.
 * No se muestra nada si `ui.llaveIlegible` es nulo.
 */
@Composable
fun PantallaLlaveIlegible(ui: EstadoUi, vm: CampoViewModel) {
    val llave = ui.llaveIlegible ?: return
    var confirmarReemplazo by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "No podemos abrir lo guardado en este teléfono",
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall,
                )
                Aviso(
                    "No borres la app ni sus datos: lo que capturaste y aún no se sube " +
                        "sigue en el teléfono, cifrado. Borrarlo ahora lo perdería para siempre.",
                    MaterialTheme.colorScheme.errorContainer,
                    MaterialTheme.colorScheme.onErrorContainer,
                )
                Text(
                    "A veces el sistema tarda en entregar la llave (por ejemplo, recién " +
                        "encendido el teléfono). Toca «Reintentar». Si sigue igual, avisa a " +
                        "soporte antes de hacer cualquier otra cosa.",
                    style = MaterialTheme.typography.bodyLarge,
                )

                Button(
                    onClick = { vm.reintentarAbrir() },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = !ui.abriendo,
                ) {
                    if (ui.abriendo) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else {
                        Text("Reintentar", style = MaterialTheme.typography.titleMedium)
                    }
                }

                OutlinedButton(onClick = { vm.avisarASoporte() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Copiar este aviso para soporte")
                }
                val resumen = "Detalle para soporte: llave de " +
                    (if (llave.que == "fotos") "las fotos" else "la base") + " · " + llave.detalle
                Text(resumen, color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall)

                TextButton(onClick = { confirmarReemplazo = true }, enabled = !ui.abriendo) {
                    Text("Empezar de nuevo y apartar lo de este teléfono")
                }
            }
        }
    }

    if (confirmarReemplazo) {
        AlertDialog(
            onDismissRequest = { confirmarReemplazo = false },
            title = { Text("¿Apartar lo de este teléfono?") },
            text = {
                Text(
                    "Se aparta todo lo guardado en este teléfono y la app empieza de nuevo:\n\n" +
                        "• Capturas, visitas y fotos que no se subieron quedan apartadas, sin borrarse.\n" +
                        "• Si el teléfono vuelve a poder leerlas, la app las recupera sola al arrancar.\n\n" +
                        "Úsalo solo cuando soporte te lo indique.",
                )
            },
            confirmButton = {
                TextButton(onClick = { confirmarReemplazo = false; vm.empezarDeNuevo() }) {
                    Text("Apartar y reiniciar")
                }
            },
            dismissButton = { TextButton(onClick = { confirmarReemplazo = false }) { Text("Cancelar") } },
        )
    }
}

/** Comparte el aviso de soporte por la app que el usuario elija. */
fun compartir(contexto: Context, texto: String) {
    val envio = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, texto)
    contexto.startActivity(
        Intent.createChooser(envio, "Avisar a soporte").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Cierra el proceso y vuelve a levantar la app en limpio. */
fun reiniciar(contexto: Context) {
    val intent = contexto.packageManager.getLaunchIntentForPackage(contexto.packageName)
    intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        ?.let { contexto.startActivity(it) }
    Runtime.getRuntime().exit(0)
}
