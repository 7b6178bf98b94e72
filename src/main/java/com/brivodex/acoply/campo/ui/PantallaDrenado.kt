package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.drenado.ColasSinSubir
import com.brivodex.acoply.campo.drenado.EstadoDrenado
import com.brivodex.acoply.campo.drenado.EstadoPendientes
import com.brivodex.acoply.campo.drenado.PaginaDrenado

/**
 * Pantalla del drenado: sube lo que la versión anterior de Acoply dejó en el
 * almacenamiento del WebView. Arriba, qué pasa y qué se puede hacer
 * («Subirlas ahora», «Otro momento» y, al terminar, «Entendido»); abajo, la
 * página de la versión anterior, que es la que cuenta y sube.
 *
 * @param abrirUrl abre fuera lo que la página no puede navegar dentro.
 */
@Composable
fun PantallaDrenado(vm: CampoViewModel, abrirUrl: (String) -> Unit) {
    val e by vm.drenado.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // El navegador vive en el modelo y sobrevive a los giros: aquí solo recibe el contexto actual.
    val navegador = remember(vm, ctx) { vm.navegadorDrenado(ctx, abrirUrl) }
    DisposableEffect(navegador) {
        onDispose {
            // Terminado, se destruye y se limpia lo web; si no, se suelta de esta actividad y sigue.
            if (vm.drenado.value.hecho) vm.cerrarNavegadorDrenado() else vm.descolgarNavegadorDrenado()
        }
    }
    // La página se muestra cuando se pide revisarla o cuando hay que entrar con la cuenta.
    var verPagina by rememberSaveable { mutableStateOf(false) }
    val conPagina = verPagina || e.pagina == PaginaDrenado.IDENTIDAD
    val texto = textoDrenado(e)
    val colores = LocalColoresNeo.current
    val (fondo, frente) = when (texto.tono) {
        Tono.EXITO -> colores.exitoSuave to colores.exito
        Tono.AVISO -> colores.avisoSuave to colores.aviso
        Tono.NEUTRO -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(texto.titulo, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Aviso(texto = texto.detalle, fondo = fondo, frente = frente) {
                if (e.hecho) {
                    Button(onClick = { vm.cerrarDrenado() }, content = ComposableSingletonsAvisosDeCampoKt.textoEntendido)
                } else {
                    // Con un conteo, el paso que toque (subir o abrir las tareas); sin él, subir.
                    Button(
                        onClick = { navegador.subirAhora() },
                        enabled = !e.subiendo,
                        content = ComposableSingletonsAvisosDeCampoKt.textoSubirlasAhora,
                    )
                    TextButton(onClick = { vm.posponerDrenado() }) { Text("Otro momento") }
                }
            }
            if (!e.hecho && !conPagina) {
                OutlinedButton(
                    onClick = { verPagina = true },
                    content = ComposableSingletonsAvisosDeCampoKt.textoRevisarLaVersionAnterior,
                )
            }
            // Sin terminar, la página sigue en la pantalla aunque no se vea: cuenta y sube igual.
            if (!e.hecho) {
                AndroidView(
                    factory = { navegador.vista },
                    modifier = if (conPagina) Modifier.fillMaxWidth().weight(1f) else Modifier.fillMaxWidth().height(0.dp),
                )
            }
        }
    }
}

/** Qué decir en la pantalla del drenado según su estado. */
fun textoDrenado(e: EstadoDrenado): TextoDrenado {
    val p = e.pendientes
    return when {
        e.hecho -> TextoDrenado(
            "Ya no queda nada de la versión anterior",
            "Todo lo que la versión anterior de Acoply guardó en este teléfono ya se subió.",
            Tono.EXITO,
        )
        e.pagina == PaginaDrenado.ERROR -> TextoDrenado(
            "No se pudo abrir la versión anterior",
            "Lo que guardó sigue en el teléfono. Revisa la señal y toca «Subirlas ahora» para " +
                "intentarlo otra vez. No desinstales Acoply.",
            Tono.AVISO,
        )
        e.pagina == PaginaDrenado.IDENTIDAD -> TextoDrenado(
            "Entra a la versión anterior",
            "Para subir lo que guardó, entra con tu cuenta en la página de abajo.",
            Tono.NEUTRO,
        )
        e.sinRed -> TextoDrenado(
            "Sin señal",
            "La subida no empezó: el teléfono no tiene red. Lo guardado sigue en el teléfono; " +
                "toca «Subirlas ahora» cuando haya señal.",
            Tono.AVISO,
        )
        p is EstadoPendientes.Contado && p.total > 0 -> TextoDrenado(
            ColasSinSubir.cuantas(p.total) + " de la versión anterior sin subir",
            (if (e.subiendo) "Subiendo " else "Quedan ") + ColasSinSubir.desglose(p.porTipo) + "." +
                (if (p.porRevisar > 0) " " + ColasSinSubir.requierenRevision(p.porRevisar) + "." else "") +
                " No desinstales Acoply.",
            Tono.AVISO,
        )
        p is EstadoPendientes.Contado -> TextoDrenado(
            "Comprobando que no quede nada",
            "La versión anterior ya no tiene nada sin subir; se cuenta otra vez para confirmarlo.",
            Tono.NEUTRO,
        )
        p is EstadoPendientes.NoSePudoContar -> TextoDrenado(
            "No se pudo contar lo guardado",
            "La versión anterior no dio su cuenta (${p.motivo}). Toca «Subirlas ahora» para " +
                "pedirle que suba lo que tenga. No desinstales Acoply.",
            Tono.AVISO,
        )
        else -> TextoDrenado(
            "Revisando la versión anterior",
            "Acoply busca lo que la versión anterior dejó sin subir en este teléfono." +
                (e.ultimoConocido?.takeIf { it > 0 }?.let { " La última vez quedaban ${ColasSinSubir.cuantas(it)}." } ?: ""),
            Tono.NEUTRO,
        )
    }
}
