/*
 * Zero-argument callback that archives one capture when invoked.
 */
package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.CapturaVista

/** Archiva la captura. */
internal class ArchivarAccion(
    private val vm: CampoViewModel,
    private val c: CapturaVista,
) : () -> Unit {
    override fun invoke() {
        // The view model receives only the capture's clientUuid, not the view itself.
        vm.archivar(c.clientUuid)
    }
}
