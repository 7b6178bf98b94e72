package com.brivodex.acoply.campo.ui.visita

import android.content.Context

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.visita.ResumenVisita
import com.brivodex.acoply.campo.sync.ProgramadorSync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sin visita remota no hace nada. Si la toma sale bien, pide sincronizar y
 *  abre la captura de la visita; si no, avisa del motivo. */
internal suspend fun alTomarVisita(
    visita: ResumenVisita,
    contenedor: Contenedor,
    huerta: Huerta,
    contexto: Context,
    vm: CampoViewModel,
) {
    // With no remote part it returns silently, with no notice and no sync.
    val remota = visita.remota ?: return

    // The take and its checks run on IO.
    val resultado = withContext(Dispatchers.IO) {
        tomarVisitaRemota(contenedor, remota, huerta, visita)
    }

    // There is no atras here, unlike creation. The capture opens with the summary's id, not the
    // returned one.
    resultado
        .onSuccess { _ -> ProgramadorSync.alVolverLaRed(contexto).also { vm.ir(PantallaDeVisita.Captura(visita.id)) } }
        .onFailure { e ->
            val mensaje = when (e) {
                is VisitaNoPermitida -> e.message ?: ""
                else -> "No se pudo tomar la visita. Inténtalo otra vez."
            }
            vm.avisar(mensaje)
        }
}
