/*
 * Renders the sign-in screen from an EstadoUi snapshot plus the view model's separate drenado
 * flow, and sends every user action back to CampoViewModel (entrar, entrar(true), reabrirDrenado,
 * abrirAltaEnWeb). The content is a centred column capped at 480dp that scrolls, so it stays
 * readable on wide screens and still fits small ones when several notices stack up. Each notice
 * appears only when its state is set: pendientesDeOtros above zero, avisarDrenadoPendiente true,
 * errorEntrar or altaEnWeb non-null, or faltaLlave true. While ui.entrando is true, both sign-in
 * buttons are disabled, so a second sign-in cannot start until the view model clears that flag.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.R
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.EstadoUi

/**
 * Pantalla "Entrar" del capturador de campo: entrada con la cuenta ([CampoViewModel.entrar]) o como
 * incorporación nueva, con avisos de capturas pendientes de otras cuentas, de drenado pendiente, de
 * errores al entrar, de alta en Acoply web sin terminar y de instalación incompleta.
 */
@Composable
fun PantallaEntrar(ui: EstadoUi, model: CampoViewModel, modifier: Modifier = Modifier) {
    // Custom palette from a composition local, supplying colours such as tenue, aviso and
    // avisoSuave that MaterialTheme does not have.
    val neo = LocalColoresNeo.current
    // drenado is collected apart from ui and only while the lifecycle is at least STARTED, so its
    // changes recompose this screen on their own.
    val drenado by model.drenado.collectAsStateWithLifecycle()
    Box(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative logo with a null content description: the launcher foreground is clipped
            // to a circle over the launcher background colour.
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.size(96.dp).clip(CircleShape).background(colorResource(R.color.ic_launcher_background)),
            )
            Text("Acoply", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            Text("Captura de campo", style = MaterialTheme.typography.titleMedium, color = neo.tenue)
            Text(
                "Entra con tu cuenta de Nordvale. Lo que captures se guarda cifrado en este teléfono y se sube solo cuando haya señal.",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )

            // Capturas de otra cuenta que siguen en este teléfono sin subir: se avisa para que entre
            // con la cuenta que las capturó.
            if (ui.pendientesDeOtros > 0) {
                // The equality test against 1L picks singular or plural wording, so a count of 1
                // gives the "1 captura" sentence and a count of 3 gives "Hay 3 capturas sin
                // subir…".
                Aviso(
                    texto = if (ui.pendientesDeOtros == 1L) {
                        "Hay 1 captura sin subir en este teléfono. Entra con la cuenta que la capturó para subirla."
                    } else {
                        "Hay ${ui.pendientesDeOtros} capturas sin subir en este teléfono. Entra con la cuenta que las capturó para subirlas."
                    },
                    fondo = neo.avisoSuave,
                    frente = neo.aviso,
                )
            }
            // Whether to warn is decided by avisarDrenadoPendiente; the reopen action is passed as
            // a method reference to this same view model.
            if (avisarDrenadoPendiente(drenado)) {
                AvisoDrenadoPendiente(drenado, alReabrir = model::reabrirDrenado)
            }

            // Plain entrar() is the normal sign-in; the TextButton below calls entrar(true) for a
            // new onboarding, and both share the same enabled rule.
            Button(
                onClick = { model.entrar() },
                enabled = !ui.entrando,
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) {
                // The spinner replaces the label in place, and the fixed 56dp height keeps the
                // button from changing size while signing in.
                when {
                    ui.entrando -> CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )

                    else -> Text("Entrar", style = MaterialTheme.typography.titleMedium)
                }
            }

            // Entrada como incorporación nueva.
            TextButton(
                onClick = { model.entrar(true) },
                enabled = !ui.entrando,
            ) { Text("Soy nuevo: voy a incorporarme desde el celular") }

            // The error text is shown exactly as the view model supplies it, in the theme's error
            // container colours.
            ui.errorEntrar?.let { err ->
                Aviso(err, MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)
            }

            // La empresa aún tiene que aceptar la invitación o terminar el alta en Acoply web.
            ui.altaEnWeb?.let { alta ->
                val quien = alta.empresa?.let { "«$it»" } ?: "Tu empresa"
                // Only the exact string "incorporacion" selects the accept-invitation wording;
                // every other flujo value gets the finish-signup wording.
                val paso = when (alta.flujo) {
                    "incorporacion" -> "aceptar su invitación"
                    else -> "terminar su alta"
                }
                // With empresa "Sur", flujo "incorporacion" yields "«Sur» necesita aceptar su
                // invitación…"; with empresa null the subject falls back to "Tu empresa".
                Aviso(
                    texto = "$quien necesita $paso en Acoply web antes de usar la app. Hazlo ahí y vuelve a tocar «Entrar».",
                    fondo = MaterialTheme.colorScheme.primaryContainer,
                    frente = MaterialTheme.colorScheme.onPrimaryContainer,
                ) {
                    // Opening the web page does not sign in; as the notice says, the user must
                    // come back and tap «Entrar» again.
                    OutlinedButton(onClick = { model.abrirAltaEnWeb() }) { Text("Ir a Acoply web") }
                }
            }

            // Sin la llave de la instalación se puede entrar y capturar, pero no subir.
            if (ui.faltaLlave) {
                // A plain line of text in the error colour rather than an Aviso, and it does not
                // block sign-in or capture.
                Text(
                    "Esta instalación está incompleta: puedes entrar y capturar, pero no subir. Instala la versión oficial de Acoply.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }

            // The version label is a literal string and is not read from the build configuration.
            Text("Versión 0.2.0 (10)", style = MaterialTheme.typography.bodySmall, color = neo.tenue)
        }
    }
}
