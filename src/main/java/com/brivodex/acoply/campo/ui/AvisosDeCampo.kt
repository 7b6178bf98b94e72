/*
 * Builds the stack of field warnings from the view model's state: photos set aside, orphaned
 * names, revoked scope, a postponed save of the previous version, and a new app version.
 * AvisosDeCampo collects each stream with lifecycle awareness. It draws nothing when no warning
 * applies, and otherwise shows each applicable card in a fixed order inside one column. The text
 * builders are plain functions, separate from the composables. The update card gets its blocking
 * reason from PuertaDeActualizacion.bloqueo, using the pending counts and whether the save
 * finished.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.Pantalla
import com.brivodex.acoply.campo.drenado.ColasSinSubir
import com.brivodex.acoply.campo.drenado.EstadoDrenado
import com.brivodex.acoply.campo.drenado.EstadoPendientes
import com.brivodex.acoply.campo.fotos.textoAvisoHuerfanas
import com.brivodex.acoply.campo.sync.BajaDeAlcance
import com.brivodex.acoply.campo.version.AvisoDeVersion
import com.brivodex.acoply.campo.version.PendientesDelTelefono
import com.brivodex.acoply.campo.version.PuertaDeActualizacion

@Composable
fun AvisosDeCampo(vm: CampoViewModel) {
    // These two are read without an initial value, so the flows must already carry a current
    // value. Later recompositions reuse the collected state.
    val drenado by vm.drenado.collectAsStateWithLifecycle()
    val versionNueva by vm.versionNueva.collectAsStateWithLifecycle()
    // Bajas de alcance que todavía no se marcaron como vistas.
    val bajas by remember(vm) { vm.bajasSinVer() }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Lo que queda sin subir en este teléfono; decide si la actualización se bloquea.
    val pendientes by remember(vm) { vm.pendientesDelTelefono() }
        .collectAsStateWithLifecycle(
            initialValue = PendientesDelTelefono(),
        )
    // Fotos de visita que este teléfono no pudo abrir y quedaron apartadas sin borrarse.
    val fotosApartadas by remember(vm) { vm.fotosApartadas() }
        .collectAsStateWithLifecycle(initialValue = 0L)
    // Each entry in huerfanas carries its own list of names. The warning counts names, not
    // entries.
    val huerfanas by vm.huerfanas.collectAsStateWithLifecycle()
    // Adds up names across all entries. For example, entries holding 2 and 3 names give 5.
    val nombresHuerfanos = huerfanas.sumOf { it.nombres.size }

    // Computed once and used both in the early-exit check and for the card, so the two always
    // agree.
    val pospuestoActivo = avisarDrenadoPendiente(drenado)
    val hayAlgo =
        bajas.isNotEmpty() || pospuestoActivo || versionNueva != null ||
            fotosApartadas != 0L || nombresHuerfanos > 0
    // Returning before the Column means no padding or spacing is laid out when there is nothing to
    // warn about.
    if (!hayAlgo) return

    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (fotosApartadas > 0L) {
            val colores = LocalColoresNeo.current
            Aviso(
                texto = textoFotosApartadas(fotosApartadas),
                fondo = colores.avisoSuave,
                frente = colores.aviso,
            )
        }
        if (nombresHuerfanos > 0) {
            val colores = LocalColoresNeo.current
            Aviso(
                texto = textoAvisoHuerfanas(nombresHuerfanos),
                fondo = colores.avisoSuave,
                frente = colores.aviso,
            ) {
                // The only action on this card is navigating to the review screen. Nothing is
                // cleared here.
                OutlinedButton(onClick = { vm.ir(Pantalla.PorRevisar) }) {
                    Text("Abrir por revisar")
                }
            }
        }
        if (bajas.isNotEmpty()) {
            // Acknowledging is delegated to vm.entendidoBajas. This card does not hide itself.
            AvisoBajas(bajas, alEntender = { vm.entendidoBajas() })
        }
        if (pospuestoActivo) {
            AvisoDrenadoPendiente(drenado, alReabrir = { vm.reabrirDrenado() })
        }
        // The card exists only while a new version is known. A null bloqueo means the update is
        // not blocked.
        versionNueva?.let { nueva ->
            AvisoVersion(
                nueva,
                PuertaDeActualizacion.bloqueo(pendientes, drenado.hecho),
                drenado.hecho,
                vm,
            )
        }
    }
}

/**
 * Texto del aviso de fotos apartadas, con singular explícito cuando es una sola foto.
 */
public fun textoFotosApartadas(n: Long): String {
    // Only exactly 1 takes the singular. Every other value, including 0, uses the plural wording.
    val cuantas =
        if (n == 1L) "1 foto de visita guardada en este teléfono no se pudo abrir"
        else "$n fotos de visita guardadas en este teléfono no se pudieron abrir"
    return "$cuantas (la llave de las fotos no se leyó). Quedaron apartadas, sin borrarse: si " +
        "el teléfono vuelve a abrirlas, suben solas. Tus capturas y visitas siguen subiendo. " +
        "No borres la app ni sus datos."
}

/**
 * Aviso de alcance revocado con su botón de "Entendido".
 */
@Composable
private fun AvisoBajas(
    bajas: List<BajaDeAlcance>,
    alEntender: () -> Unit,
) {
    val colores = LocalColoresNeo.current
    Aviso(
        texto = textoBajas(bajas),
        fondo = colores.avisoSuave,
        frente = colores.aviso,
    ) {
        TextButton(onClick = alEntender) { Text("Entendido") }
    }
}

/**
 * Texto del aviso de alcance revocado. Nombra las organizaciones cuando se conocen y cuenta las
 * capturas y fotos de visita sin subir que pasaron a "Por revisar".
 */
public fun textoBajas(bajas: List<BajaDeAlcance>): String {
    // Unknown names (null) are dropped and repeated names are merged. With no known name, the
    // joined text is empty and ifBlank substitutes a generic phrase.
    val nombres = bajas.mapNotNull { it.nombre }.distinct()
    val organizaciones =
        nombres.joinToString(", ") { "«$it»" }.ifBlank { "una organización" }
    // Counts are summed across every revoked scope.
    val capturas = bajas.sumOf { it.capturasARevisar }
    val fotos = bajas.sumOf { it.fotosARevisar }
    // A part is null when its count is zero. After filterNotNull the list holds zero, one or two
    // phrases.
    val partes =
        listOf(
            if (capturas > 0L) "${if (capturas == 1L) "1 captura" else "$capturas capturas"}" else null,
            if (fotos > 0L) "${if (fotos == 1L) "1 foto de visita" else "$fotos fotos de visita"}" else null,
        ).filterNotNull()
    // Example: 1 capture and 2 photos give " 1 captura y 2 fotos de visita sin subir pasaron a
    // «Por revisar»: no se perdieron." The singular verb is used only when the combined total is
    // exactly 1. With no parts, the suffix is empty.
    val ancla =
        if (partes.isEmpty()) ""
        else " ${partes.joinToString(" y ")} sin subir ${
            if (capturas + fotos == 1L) "pasó a «Por revisar»: no se perdió."
            else "pasaron a «Por revisar»: no se perdieron."
        }"
    // ancla starts with a space or is empty, so it attaches directly after the closing period.
    return "Ya no tienes acceso a $organizaciones. Lo de esa organización se borró de " +
        "este teléfono.$ancla"
}

/** El guardado de la versión anterior quedó pospuesto y todavía no terminó. */
public fun avisarDrenadoPendiente(e: EstadoDrenado): Boolean = e.pospuesto && !e.hecho

/**
 * Warns that the save of the previous version is still unfinished and offers a button to reopen
 * it. The wording depends on whether pending items were counted.
 */
@Composable
public fun AvisoDrenadoPendiente(e: EstadoDrenado, alReabrir: () -> Unit) {
    val colores = LocalColoresNeo.current
    val pendientes = e.pendientes
    val texto =
        if (pendientes is EstadoPendientes.Contado && pendientes.total > 0) {
            // The review clause is appended only when some pending items need review.
            ColasSinSubir.cuantas(pendientes.total) + " de la versión anterior siguen sin subir" +
                (if (pendientes.porRevisar > 0) "; " + ColasSinSubir.requierenRevision(pendientes.porRevisar) else "") +
                ". No desinstales Acoply."
        } else {
            "Puede haber capturas de la versión anterior sin subir. No desinstales Acoply."
        }
    Aviso(
        texto = texto,
        fondo = colores.avisoSuave,
        frente = colores.aviso,
    ) {
        // The button only invokes the caller's callback. AvisosDeCampo passes vm.reabrirDrenado.
        OutlinedButton(onClick = alReabrir) { Text("Reabrir el guardado") }
    }
}

/**
 * Aviso de versión nueva. Sin bloqueo, la actualización va libre; con bloqueo se explica el motivo
 * y se ofrece sincronizar (guardado hecho) o reabrir el guardado.
 */
@Composable
private fun AvisoVersion(
    v: AvisoDeVersion.VersionNueva,
    bloqueo: String?,
    drenadoHecho: Boolean,
    vm: CampoViewModel,
) {
    val colores = LocalColoresNeo.current
    // Unblocked updates use the primary container colors and offer the update directly. The text
    // states that no captures remain pending.
    if (bloqueo == null) {
        Aviso(
            texto = "Hay una versión nueva de Acoply (${v.nombre}). No quedan " +
                "capturas sin subir.",
            fondo = MaterialTheme.colorScheme.primaryContainer,
            frente = MaterialTheme.colorScheme.onPrimaryContainer,
        ) {
            Button(onClick = { vm.actualizar() }) { Text("Actualizar") }
        }
    } else {
        Aviso(
            texto = "Hay una versión nueva de Acoply (${v.nombre}). $bloqueo",
            fondo = colores.avisoSuave,
            frente = colores.aviso,
        ) {
            // Syncing is offered once the save has finished. Before that, the only way forward is
            // reopening the save.
            if (drenadoHecho) {
                OutlinedButton(onClick = { vm.sincronizar() }) { Text("Sincronizar ahora") }
            } else {
                OutlinedButton(onClick = { vm.reabrirDrenado() }) {
                    Text("Reabrir el guardado")
                }
            }
        }
    }
}
