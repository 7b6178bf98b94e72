package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivodex.acoply.campo.contrato.ContratoSync
import com.brivodex.acoply.campo.util.ZONA_MEXICO
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/** Un aviso en un recuadro de color, con sus acciones debajo del texto. */
@Composable
fun Aviso(
    texto: String,
    fondo: Color,
    frente: Color,
    modifier: Modifier = Modifier,
    acciones: @Composable () -> Unit = {},
) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = fondo, contentColor = frente) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(texto, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { acciones() }
        }
    }
}

/** Una etiqueta corta en una cápsula de color. */
@Composable
fun Pildora(
    texto: String,
    fondo: Color,
    tinta: Color,
    modifier: Modifier = Modifier,
) {
    Surface(modifier, shape = RoundedCornerShape(50), color = fondo, contentColor = tinta) {
        Text(texto, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** "1 hallazgo", "3 hallazgos". */
fun cuantos(n: Long, uno: String, varios: String): String = "$n ${if (n == 1L) uno else varios}"

fun cuantos(n: Int, uno: String, varios: String): String = cuantos(n.toLong(), uno, varios)

fun cuantasFotos(n: Long): String = cuantos(n, "foto", "fotos")

fun cuantasFotos(n: Int): String = cuantasFotos(n.toLong())

@JvmName("cuantasFotosDe")
fun Long.cuantasFotos(): String = cuantasFotos(this)

fun cuantasCapturas(n: Long): String = cuantos(n, "captura", "capturas")

fun cuantasCapturas(n: Int): String = cuantasCapturas(n.toLong())

/** Qué es una captura, por el `kind` de su comando. */
fun tituloTipo(kind: String): String =
    when (kind) {
        ContratoSync.Kinds.TAREA_ESTADO -> "Cambio de tarea"
        ContratoSync.Kinds.LABOR_REGISTRAR -> "Labor"
        ContratoSync.Kinds.APLICACION_REGISTRAR -> "Aplicación"
        ContratoSync.Kinds.LECTURA_REGISTRAR -> "Lectura de sonda"
        ContratoSync.Kinds.VISITA_CREAR -> "Visita nueva"
        ContratoSync.Kinds.VISITA_COMPLETAR -> "Visita completada"
        ContratoSync.Kinds.VISITA_BORRADOR -> "Avance de visita"
        ContratoSync.Kinds.VISITA_TOMAR -> "Visita tomada"
        ContratoSync.Kinds.VISITA_SOLTAR -> "Visita devuelta a la web"
        else -> kind
    }

private val MESES = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")

/** "17 dic 2026". */
fun fechaLegible(fecha: LocalDate): String = "${fecha.day} ${MESES[fecha.month.ordinal]} ${fecha.year}"

/** Un instante ISO en la hora de México, "17 dic 2026, 09:05"; lo que no se lee se muestra tal cual. */
fun instanteLegible(iso: String): String {
    val local = runCatching { Instant.parse(iso).toLocalDateTime(ZONA_MEXICO) }.getOrNull() ?: return iso
    return fechaLegible(local.date) + ", %02d:%02d".format(local.hour, local.minute)
}
