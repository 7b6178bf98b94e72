/*
 * Builds the app's Compose theme. TemaAcoply checks the system dark mode, gets a Material 3
 * ColorScheme from esquemaNeo, and reads six extra semantic colors from neo_* resources into a
 * ColoresNeo. Inside contenido, both MaterialTheme.colorScheme and LocalColoresNeo.current
 * resolve. Reading LocalColoresNeo outside TemaAcoply throws from its error default. Both branches
 * pass identical arguments, so any light/dark difference in the set roles comes from what
 * colorResource resolves for the current configuration.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.res.colorResource
import com.brivodex.acoply.R

/** Colores semánticos que Material 3 no cubre; solo existen dentro de [TemaAcoply]. */
val LocalColoresNeo: ProvidableCompositionLocal<ColoresNeo> =
    staticCompositionLocalOf { error("Sin TemaAcoply") }

/**
 * Tema de Acoply para el campo. Envuelve el [MaterialTheme] con el esquema de
 * [esquemaNeo] según el modo del sistema, y expone vía [LocalColoresNeo] los
 * roles semánticos (éxito, aviso, peligro suave, texto suave) que Material 3
 * no cubre.
 */
@Composable
fun TemaAcoply(contenido: @Composable () -> Unit) {
    // Only picks which library builder runs below. The explicit roles are the same either way.
    val oscuro = isSystemInDarkTheme()
    val esquema = esquemaNeo(oscuro)
    // tenue comes from neo_muted_foreground, the same resource that esquemaNeo maps to
    // onSurfaceVariant, so soft text matches Material's secondary text color.
    val neo = ColoresNeo(
        exito = colorResource(R.color.neo_success),
        exitoSuave = colorResource(R.color.neo_success_soft),
        aviso = colorResource(R.color.neo_warning),
        avisoSuave = colorResource(R.color.neo_warning_soft),
        peligroSuave = colorResource(R.color.neo_destructive_soft),
        tenue = colorResource(R.color.neo_muted_foreground),
    )
    // LocalColoresNeo is a staticCompositionLocalOf, so a new neo value invalidates the whole
    // content subtree, not only the composables that read it.
    CompositionLocalProvider(LocalColoresNeo provides neo) {
        // The content runs inside both providers, so it can read the Material scheme and the Neo
        // colors together.
        MaterialTheme(colorScheme = esquema, content = contenido)
    }
}

/**
 * Mapeo de los roles del design system (recursos `neo_*`) a roles de
 * Material 3. La acción principal es el azul (`neo_primary`). Las ramas clara
 * y oscura usan el mismo mapeo.
 */
@Composable
private fun esquemaNeo(oscuro: Boolean): ColorScheme {
    // primario feeds both primary and secondary, so secondary actions use the same blue as the
    // main action.
    val primario = colorResource(R.color.neo_primary)
    val sobrePrimario = colorResource(R.color.neo_on_primary)
    val primarioSuave = colorResource(R.color.neo_primary_soft)
    val primer = colorResource(R.color.neo_foreground)
    val app = colorResource(R.color.neo_window_background)      // fondo del canvas
    val tarjeta = colorResource(R.color.neo_surface)
    // superficie2 becomes secondaryContainer, and superficie3 below becomes surfaceVariant.
    val superficie2 = colorResource(R.color.neo_secondary)
    val superficie3 = colorResource(R.color.neo_muted)
    val segundo = colorResource(R.color.neo_muted_foreground)   // texto secundario
    val borde = colorResource(R.color.neo_border)               // divisor suave
    val borde2 = colorResource(R.color.neo_input)
    // Only tertiary and onTertiary are set from the accent. tertiaryContainer and its on-color
    // keep the defaults of whichever builder runs.
    val acento = colorResource(R.color.neo_brand_accent)
    val sobreAcento = colorResource(R.color.neo_on_brand_accent)
    val peligro = colorResource(R.color.neo_destructive)
    val sobrePeligro = colorResource(R.color.neo_on_destructive)
    val peligroSuave = colorResource(R.color.neo_destructive_soft)
    // These five resources map in order from lowest to highest onto surfaceContainerLowest through
    // surfaceContainerHighest.
    val nivelMasHundido = colorResource(R.color.neo_surface_container_lowest)
    val surfacePlano = colorResource(R.color.neo_surface_container_low)
    val nivel =
        colorResource(R.color.neo_surface_container)
    val nivelAlto = colorResource(R.color.neo_surface_container_high)
    val nivelMasAlto = colorResource(R.color.neo_surface_container_highest)

    // The branch matters only for roles not passed here, such as inversePrimary, scrim or
    // tertiaryContainer. Those take darkColorScheme or lightColorScheme defaults.
    return if (oscuro) {
        darkColorScheme(
            primary = primario,
            onPrimary = sobrePrimario,
            primaryContainer = primarioSuave,
            onPrimaryContainer = primer,
            secondary = primario,
            onSecondary = sobrePrimario,
            secondaryContainer = superficie2,
            onSecondaryContainer = primer,
            tertiary = acento,
            onTertiary = sobreAcento,
            background = app,
            onBackground = primer,
            surface = tarjeta,
            onSurface = primer,
            surfaceVariant = superficie3,
            onSurfaceVariant = segundo,
            error = peligro,
            onError = sobrePeligro,
            errorContainer = peligroSuave,
            onErrorContainer = primer,
            outline = borde2,
            outlineVariant = borde,
            surfaceContainer = nivel,
            surfaceContainerHigh = nivelAlto,
            surfaceContainerHighest = nivelMasAlto,
            surfaceContainerLow = surfacePlano,
            surfaceContainerLowest = nivelMasHundido,
        )
    } else {
        // Keep this argument list in step with the dark one above. A role added to only one branch
        // would make the two modes diverge.
        lightColorScheme(
            primary = primario,
            onPrimary = sobrePrimario,
            primaryContainer = primarioSuave,
            onPrimaryContainer = primer,
            secondary = primario,
            onSecondary = sobrePrimario,
            secondaryContainer = superficie2,
            onSecondaryContainer = primer,
            tertiary = acento,
            onTertiary = sobreAcento,
            background = app,
            onBackground = primer,
            surface = tarjeta,
            onSurface = primer,
            surfaceVariant = superficie3,
            onSurfaceVariant = segundo,
            error = peligro,
            onError = sobrePeligro,
            errorContainer = peligroSuave,
            onErrorContainer = primer,
            outline = borde2,
            outlineVariant = borde,
            surfaceContainer = nivel,
            surfaceContainerHigh = nivelAlto,
            surfaceContainerHighest = nivelMasAlto,
            surfaceContainerLow = surfacePlano,
            surfaceContainerLowest = nivelMasHundido,
        )
    }
}
