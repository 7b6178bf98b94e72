package com.brivodex.acoply.campo.ui

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * El borrador del formulario de aplicación, retenido en el ViewModel. `null` = no hay borrador.
 */
class BorradorAplicacionVm : ViewModel() {
    private val _form = MutableStateFlow<FormAplicacion?>(null)
    val form: StateFlow<FormAplicacion?> = _form.asStateFlow()

    /** Inicia un borrador SOLO si aún no hay uno (así NO pisa lo ya tecleado). */
    fun iniciar(nuevo: () -> FormAplicacion) {
        // nuevo runs only when there is no draft, so an existing form is never rebuilt.
        if (_form.value == null) _form.value = nuevo()
    }

    /** Aplica un cambio al borrador (no-op si no hay). */
    fun cambiar(f: (FormAplicacion) -> FormAplicacion) {
        // update may call f more than once under contention, so f should have no side effects; a
        // null draft stays null.
        _form.update { it?.let(f) }
    }

    /** Descarta el borrador (tras guardar o abandonar). */
    fun reiniciar() {
        _form.value = null
    }
}
