package com.brivodex.acoply.campo.ui.visita

import android.content.Context

import androidx.compose.runtime.MutableState

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.sync.ProgramadorSync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Crea la visita fuera del hilo principal, quita la marca de creando y, si
 *  salió bien, pide sincronizar y abre su captura en lugar de esta pantalla;
 *  si no, avisa del motivo. */
internal suspend fun alCrearVisita(
    contenedor: Contenedor,
    huerta: Huerta,
    tipo: MutableState<String>,
    objetivo: MutableState<String>,
    creando: MutableState<Boolean>,
    contexto: Context,
    vm: CampoViewModel,
) {
    // This runs on IO. Execution resumes in the caller's context, where the state below is set.
    val resultado = withContext(Dispatchers.IO) { crearVisitaNueva(contenedor, huerta, tipo, objetivo) }
    // Cleared before branching, so it drops on success and on failure alike.
    creando.value = false

    resultado
        .onSuccess { id ->
            ProgramadorSync.alVolverLaRed(contexto)
            // Going back first means the capture replaces this screen instead of stacking on it.
            vm.atras()
            vm.ir(PantallaDeVisita.Captura(id))
        }
        .onFailure { e ->
            val mensaje = when (e) {
                is VisitaNoPermitida -> e.message ?: ""
                else -> "No se pudo crear la visita. Inténtalo otra vez."
            }
            vm.avisar(mensaje)
        }
}
