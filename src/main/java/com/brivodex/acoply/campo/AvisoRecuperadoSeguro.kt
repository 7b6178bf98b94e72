package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.datos.LoApartado

/**
 * Never throws; any failure while reading becomes null, same as no notice.
 */
internal fun CampoViewModel.avisoRecuperadoSeguro(): LoApartado.Recuperado? =
    try {
        c.recuperarLoApartado()
    } catch (_: Throwable) {
        // Si no se pudo leer lo recuperado, no hay aviso.
        null
    }
