package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.Decision
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.TareaVista
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea

import kotlin.Pair

class ItemsContenidoTareas2(
    private val items: List<TareaVista>,
    private val esAsesor: Boolean,
    private val mover: Decision?,
    private val vm: CampoViewModel,
    private val huerta: State<Huerta?>,
    private val pidiendo: MutableState<Pair<TareaVista, EstadoTarea>?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Marca qué parámetros cambiaron desde la última composición
        var `$dirty` = `$changed`
        // Bits 6 of $changed are zero when the scope's status is unknown; it is compared here,
        // setting 4 if changed or 2 if not.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        // Index is tracked in bits 48 the same way: 32 changed, 16 unchanged.
        if (`$changed` and 48 == 0) {
            `$dirty` = `$dirty` or when {
                `$composer`.changed(index) -> 32
                else -> 16
            }
        }
        // Body is skipped only if $dirty masked by 147 equals 146, meaning scope and index were
        // both reported unchanged.
        if (`$composer`.shouldExecute(`$dirty` and 147 != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // index must lie within items, otherwise the lookup throws.
            val v = items[index] as TareaVista
            `$composer`.startReplaceGroup(1301287408)
            sourceInformation(`$composer`, "CN(v)*98@5189L17,98@5115L91:PantallaTareas.kt#561rfy")
            // movible is true only for a non-null mover whose permitida is set.
            val movible = mover != null && mover.permitida
            // Recuerda el manejador de elección mientras no cambien sus dependencias
            sourceInformationMarkerStart(`$composer`, 2120189289, "CC(remember):PantallaTareas.kt#9igjgp")
            // `or` evaluates all four changed() calls so each value is stored; pidiendo is left
            // out, so the handler keeps the pidiendo it was first built with.
            val cambiado = `$composer`.changed(esAsesor) or `$composer`.changedInstance(vm) or
                `$composer`.changed(huerta) or `$composer`.changedInstance(v)
            var recordado = `$composer`.rememberedValue()
            // Builds the handler on first composition (Composer.Empty) or after any compared input
            // changed.
            if (cambiado || recordado === Composer.Empty) {
                recordado = EleccionEstadoTarea6(v, esAsesor, vm, pidiendo, huerta)
                `$composer`.updateRememberedValue(recordado)
            }
            @Suppress("UNCHECKED_CAST")
            val enPedirEstado = recordado as (EstadoTarea) -> Unit
            sourceInformationMarkerEnd(`$composer`)
            TarjetaTareaConEstado(
                tareaVista = v,
                esAsesor = esAsesor,
                movible = movible,
                enPedirEstado = enPedirEstado,
                `$composer`,
                0,
                0
            )
            // Closes the group opened by startReplaceGroup; the two must stay paired.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reuses the previous card output when the body is skipped.
            `$composer`.skipToGroupEnd()
        }
    }
}
