/*
 * Zero-argument callback that asks the view model to retry one capture.
 */
package com.brivodex.acoply.campo.ui

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.CapturaVista

/** Reintenta la captura. */
internal class ReintentarAccion(
    private val vm: CampoViewModel,
    private val c: CapturaVista,
) : () -> Unit {
    override fun invoke() {
        // Only the capture's clientUuid is passed on.
        vm.reintentar(c.clientUuid)
    }
}
