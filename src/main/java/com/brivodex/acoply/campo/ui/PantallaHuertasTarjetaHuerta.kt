/*
 * Draws one lazy-list Huerta card, pairing the item at the index with the name nombresDeOrg gives
 * for its orgId; clicking the card sends vm to that huerta's Pantalla.Huerta screen.
 */
package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.Pantalla
import com.brivodex.acoply.campo.dominio.Huerta

class PantallaHuertasTarjetaHuerta(
    private val items: List<Huerta>,
    private val nombresDeOrg: Map<String, String>?,
    private val vm: CampoViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val huerta = items[index]
        // Null when the map is null or has no entry for the orgId.
        val nombreOrg = nombresDeOrg?.get(huerta.orgId)
        TarjetaHuerta(
            huerta,
            nombreOrg,
            {
                vm.ir(
                    Pantalla.Huerta(
                        huerta.id
                    )
                )
            },
        )
    }
}
