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

class ItemsContenidoTareas1(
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
        // Bits 6 of $changed are zero when the scope's status is unknown; it is then compared
        // here, recording 4 if changed or 2 if not.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        // Index uses bits 48 the same way: 32 if it changed, 16 if not.
        if (`$changed` and 48 == 0) {
            `$dirty` = `$dirty` or when {
                `$composer`.changed(index) -> 32
                else -> 16
            }
        }
        // Skips the body only when $dirty masked by 147 equals 146, which requires scope and index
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
            val v = items[index] as TareaVista
            `$composer`.startReplaceGroup(1396654202)
            sourceInformation(`$composer`, "CN(v)*89@4627L17,89@4553L91:PantallaTareas.kt#561rfy")
            // With no mover, or one that is not permitida, the card is not movable.
            val movible = mover != null && mover.permitida
            // Recuerda el manejador de elección mientras no cambien sus dependencias
            sourceInformationMarkerStart(`$composer`, -232039009, "CC(remember):PantallaTareas.kt#9igjgp")
            // Non-short-circuit `or` runs every changed() call so each value is stored; pidiendo
            // is not compared, so a change to it alone keeps the old handler.
            val cambiado = `$composer`.changed(esAsesor) or `$composer`.changedInstance(vm) or
                `$composer`.changed(huerta) or `$composer`.changedInstance(v)
            var recordado = `$composer`.rememberedValue()
            // Composer.Empty means nothing is remembered yet, as on this slot's first composition.
            if (cambiado || recordado === Composer.Empty) {
                recordado = EleccionEstadoTarea3(v, esAsesor, vm, pidiendo, huerta)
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
            // Must pair with startReplaceGroup above, or the group structure becomes unbalanced.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the card from the last composition when the body is skipped.
            `$composer`.skipToGroupEnd()
        }
    }
}
