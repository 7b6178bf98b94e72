package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.EstadoUi
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.visita.VisitaSinHuerta
import com.brivodex.acoply.campo.util.fmtNumero

/**
 * «Mis huertas»: las huertas de las organizaciones del usuario, con el nombre
 * de su organización, y debajo las visitas cuya huerta ya no está en el teléfono.
 */
@Composable
fun PantallaHuertas(ui: EstadoUi, vm: CampoViewModel) {
    // Until the first sync pull there are no rows, so the lists start empty.
    val huertas by remember(vm) { vm.huertas() }.collectAsStateWithLifecycle(emptyList())
    val alcance by remember(vm) { vm.alcance() }.collectAsStateWithLifecycle(emptyList())
    val sinHuerta by remember(vm) { vm.visitasSinHuerta() }.collectAsStateWithLifecycle(emptyList())
    // Nombre de cada organización por su id; una organización sin nombre no entra.
    val nombresDeOrg = remember(alcance) {
        alcance.mapNotNull { org -> org.nombre?.let { org.orgId to it } }.toMap()
    }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Las tarjetas se arman aquí, donde la lista lee las mismas filas que cuenta.
        val tarjetaHuerta = PantallaHuertasTarjetaHuerta(huertas, nombresDeOrg, vm)
        val tarjetaVisita = PantallaHuertasTarjetaVisita(sinHuerta, vm)
        if (huertas.isEmpty()) {
            item {
                Text(
                    if (ui.motor.enCurso) "Bajando tus huertas…"
                    else "Todavía no hay huertas en este teléfono. Sincroniza una vez con señal para bajarlas.",
                    color = LocalColoresNeo.current.tenue,
                )
            }
        }
        items(
            count = huertas.size,
            key = PantallaHuertasClaveHuerta({ h: Huerta -> h.id }, huertas),
            contentType = PantallaHuertasTipoHuerta(PantallaHuertasSinTipo, huertas),
        ) { index -> tarjetaHuerta(this, index) }
        // The section appears only when some visit lost its huerta.
        if (sinHuerta.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Visitas sin huerta", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Su huerta ya no está en este teléfono. Lo capturado sigue aquí.",
                        color = LocalColoresNeo.current.tenue,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            items(
                count = sinHuerta.size,
                key = PantallaHuertasClaveVisita({ v: VisitaSinHuerta -> v.visita.id }, sinHuerta),
                contentType = PantallaHuertasTipoVisita(PantallaHuertasSinTipoVisita, sinHuerta),
            ) { index -> tarjetaVisita(this, index) }
        }
    }
}

/** Tarjeta de una huerta: nombre, código, cultivo, región y superficie; al tocarla se abre. */
@Composable
fun TarjetaHuerta(huerta: Huerta, nombreOrg: String?, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(huerta.nombre, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Absent parts are dropped, so a row with nothing but a name shows no detail line.
            val cultivo = listOfNotNull(huerta.cultivo, huerta.variedad).joinToString(" ")
            listOfNotNull(
                huerta.codigo,
                cultivo.takeIf { it.isNotBlank() },
                huerta.region,
                huerta.hectareas?.let { "${fmtNumero(it, 2)} ha" },
            ).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
            }
            nombreOrg?.let {
                Text(it, color = LocalColoresNeo.current.tenue, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Tarjeta de una visita cuya huerta ya no está en el teléfono; al tocarla se abre su captura. */
@Composable
fun TarjetaVisitaSinHuerta(v: VisitaSinHuerta, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(v.visita.tipo.etiqueta, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            v.visita.borrador.objetivo.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            }
            Text(
                "Empezada: ${instanteLegible(v.visita.creadaEn)}. " +
                    if (v.orgEnAlcance) "Su huerta ya no está asignada a este teléfono."
                    else "Ya no tienes acceso a su organización.",
                color = LocalColoresNeo.current.tenue,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
