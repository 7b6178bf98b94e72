package com.brivodex.acoply.campo.ui.visita

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivodex.acoply.campo.contenedor
import com.brivodex.acoply.campo.dominio.visita.FotoDeVisita
import com.brivodex.acoply.campo.dominio.visita.Severidad
import com.brivodex.acoply.campo.ui.LocalColoresNeo
import com.brivodex.acoply.campo.ui.Pildora
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** La acción principal de la pantalla. */
@Composable
fun BotonPrincipal(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
) {
    Button(onClick = onClick, modifier = modifier, enabled = habilitado) { Text(texto) }
}

/** Una acción secundaria, con borde y sin relleno. */
@Composable
fun BotonSecundario(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(onClick = onClick, modifier = modifier) { Text(texto) }
}

/** La barra fija al pie de la pantalla con sus botones en renglón. */
@Composable
fun BarraDeAcciones(content: @Composable RowScope.() -> Unit) {
    Surface(tonalElevation = 3.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** El título de una sección con, debajo, una línea de ayuda opcional. */
@Composable
fun TituloDeSeccion(titulo: String, ayuda: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(titulo, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        ayuda?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = LocalColoresNeo.current.tenue) }
    }
}

/**
 * Un campo de texto de la captura. Lo escrito vive aquí mientras el campo tiene el foco y cada
 * cambio se entrega con [alCambiar]; lo que llega de fuera ([valor]) lo reemplaza al soltarlo.
 * [clave] identifica el campo: guarda su texto y es su etiqueta de prueba.
 */
@Composable
fun CampoTexto(
    clave: String,
    valor: String,
    etiqueta: String,
    alCambiar: (String) -> Unit,
    lineas: Int = 1,
    placeholder: String? = null,
    habilitado: Boolean = true,
) {
    var texto by rememberSaveable(clave) { mutableStateOf(valor) }
    var enfocado by remember { mutableStateOf(false) }
    // Mientras se escribe, lo guardado va un paso atrás de lo tecleado: no se le hace caso.
    LaunchedEffect(valor, enfocado) { if (!enfocado) texto = valor }
    OutlinedTextField(
        value = texto,
        onValueChange = { texto = it; alCambiar(it) },
        modifier = Modifier.fillMaxWidth().testTag(clave).onFocusChanged { enfocado = it.isFocused },
        enabled = habilitado,
        label = { Text(etiqueta) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = lineas == 1,
        minLines = lineas,
    )
}

/** La foto de la visita, descifrada del teléfono; si ya no está en él, un recuadro que lo dice. */
@Composable
fun Miniatura(foto: FotoDeVisita, anchoMax: Dp, modifier: Modifier = Modifier) {
    val archivos = contenedor().archivosFotos
    val imagen by produceState<ImageBitmap?>(null, foto.archivo) {
        value = withContext(Dispatchers.IO) {
            runCatching { archivos.leer(foto.archivo) }.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
        }
    }
    val forma = modifier.size(anchoMax).clip(RoundedCornerShape(10.dp))
    imagen?.let { Image(it, contentDescription = null, modifier = forma, contentScale = ContentScale.Crop) }
        ?: Box(forma.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
            Text(if (foto.subida) "Subida" else "Foto", color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall)
        }
}

/** El estado de subida de la foto en una cápsula. */
@Composable
fun PildoraFoto(foto: FotoDeVisita) {
    val neo = LocalColoresNeo.current
    when (foto.estado) {
        "subida" -> Pildora(textoEstadoFoto(foto.estado), neo.exitoSuave, neo.exito)
        "detenida", "por_revisar" -> Pildora(textoEstadoFoto(foto.estado), neo.peligroSuave, MaterialTheme.colorScheme.error)
        else -> Pildora(textoEstadoFoto(foto.estado), neo.avisoSuave, neo.aviso)
    }
}

/** La severidad de un hallazgo por su clave; una clave vacía o desconocida, «Sin severidad». */
@Composable
fun PildoraSeveridad(clave: String) {
    val neo = LocalColoresNeo.current
    val severidad = Severidad.de(clave)
    when (severidad) {
        Severidad.CRITICA -> Pildora(severidad.etiqueta, MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.onError)
        Severidad.ALTA -> Pildora(severidad.etiqueta, neo.peligroSuave, MaterialTheme.colorScheme.error)
        Severidad.MEDIA -> Pildora(severidad.etiqueta, neo.avisoSuave, neo.aviso)
        Severidad.BAJA, null -> Pildora(
            severidad?.etiqueta ?: "Sin severidad",
            MaterialTheme.colorScheme.surfaceVariant,
            MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** El estado de subida de una foto, en palabras. */
fun textoEstadoFoto(estado: String): String = when (estado) {
    "subida" -> "Subida"
    "pendiente" -> "Sin subir"
    "detenida" -> "Detenida"
    "por_revisar" -> "Por revisar"
    "apartada" -> "Apartada"
    else -> estado
}
