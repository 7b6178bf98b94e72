package com.brivodex.acoply.campo

import com.brivodex.acoply.campo.datos.LoApartado

// Muestra el aviso con el texto que corresponde a lo recuperado.
internal suspend fun CampoViewModel.avisarRecuperado(r: LoApartado.Recuperado) {
    aviso(textoRecuperado(r))
}
