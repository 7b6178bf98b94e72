/*
 * Builds a manual probe reading from parsed values and the screen's state, registers it through
 * the visit view model, and navigates back only when registration reports success. The typed text
 * goes into a JSON payload next to the parsed numeric values.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.compose.runtime.MutableState
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.sonda.CapturaManual
import com.brivodex.acoply.campo.dominio.sonda.MetodoNpk
import com.brivodex.acoply.campo.dominio.sonda.OrigenLectura
import com.brivodex.acoply.campo.dominio.sonda.TramaSonda
import com.brivodex.acoply.campo.dominio.sonda.VariableSonda
import com.brivodex.acoply.campo.dominio.sonda.isoConMilisegundos
import com.brivodex.acoply.campo.visita.VisitaViewModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Registra la captura manual como lectura de origen MANUAL y vuelve atrás si se guardó. */
internal suspend fun guardarLecturaManual(
    visitaVm: VisitaViewModel,
    valores: Map<VariableSonda, Double>,
    leida: CapturaManual.Leida,
    cultivo: String,
    nombreHuerta: String,
    vm: CampoViewModel,
    textos: MutableState<Map<String, String>>,
    punto: MutableState<String>,
    metodo: MutableState<String?>,
    guardando: MutableState<Boolean>,
) {
    // The time is read once and formatted with milliseconds, so capturadaEn marks the moment of
    // saving.
    val instanteMs = System.currentTimeMillis()
    val capturadoA = isoConMilisegundos(instanteMs)
    val crudo =
        buildJsonObject {
            put("origen", "manual")
            putJsonObject("valores") {
                // Blank entries are dropped and the rest are trimmed, so {"ph": " 6.5 ", "ce": ""}
                // stores only ph as "6.5".
                textos.value.filterValues { it.isNotBlank() }
                    .forEach { (clave, valor) -> put(clave, valor.trim()) }
            }
        }
    // metodoNpk stays null when no method is selected or its key matches no MetodoNpk entry.
    val lectura =
        TramaSonda(
            capturadaEn = capturadoA,
            valores = valores,
            payload = crudo,
            origen = OrigenLectura.MANUAL,
            profundidadCm = leida.profundidadCm,
            punto = punto.value,
            metodoNpk = metodo.value?.let { clave -> MetodoNpk.entries.find { it.clave == clave } },
        )
    val ok = visitaVm.registrarLectura(lectura, null, cultivo, nombreHuerta = nombreHuerta)
    // Cleared before the success check, so the saving indicator turns off even when registration
    // fails.
    guardando.value = false
    if (ok) vm.atras()
}
