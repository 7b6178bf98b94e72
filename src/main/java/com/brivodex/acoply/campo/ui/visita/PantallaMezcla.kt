/*
 * Builds a tank mix for a visit from the organization's product catalog and can add it as a task.
 * The screen keeps the chosen product ids and their typed doses in a local map, filters the
 * catalog by that map, turns each choice into a ProductoEnMezcla and passes the list to
 * armarMezcla. That function returns the loading order, warnings, the longest pre-harvest interval
 * with its date counted from today, and a jar test. The result is recomputed on every
 * recomposition, so a chip or dose change shows at once. «Agregar como tarea» sends the steps to
 * the visit view model and goes back.
 */
package com.brivodex.acoply.campo.ui.visita

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.contenedor
import com.brivodex.acoply.campo.dominio.mezcla.AvisoMezcla
import com.brivodex.acoply.campo.dominio.mezcla.Formulacion
import com.brivodex.acoply.campo.dominio.mezcla.PasoDeCarga
import com.brivodex.acoply.campo.dominio.mezcla.ProductoEnMezcla
import com.brivodex.acoply.campo.dominio.mezcla.PruebaDeJarra
import com.brivodex.acoply.campo.dominio.mezcla.ResultadoMezcla
import com.brivodex.acoply.campo.dominio.mezcla.SeveridadAviso
import com.brivodex.acoply.campo.ui.Aviso
import com.brivodex.acoply.campo.ui.LocalColoresNeo
import com.brivodex.acoply.campo.ui.fechaLegible
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * La mezcla de tanque de una tarea: se eligen los productos del catálogo de la organización y
 * su dosis, y se ve el orden de carga, los avisos, el intervalo a cosecha y la prueba de jarra.
 * «Agregar como tarea» la deja entre las tareas para el productor.
 */
@Composable
fun PantallaMezcla(visitaId: String, vm: CampoViewModel) {
    val visitaVm = visitaViewModel(visitaId, vm)
    val visita by visitaVm.visita.collectAsStateWithLifecycle()
    val v = visita
    // A null visit shows the message and returns before the catalog flow is collected.
    if (v == null) {
        Column(Modifier.padding(16.dp)) { Text("Esta visita ya no está en el teléfono.") }
        return
    }
    val repo = contenedor().repoVisitas
    // The catalog is remembered per organization and starts empty, so the no-products message can
    // show until the repository emits.
    val insumos by remember(v.orgId) { repo.insumos(v.orgId) }.collectAsStateWithLifecycle(emptyList())
    // Lo elegido: el id del insumo y la dosis escrita (vacía = la recomendada).
    val elegidos = remember { mutableStateMapOf<String, String>() }
    // Catalog order sets the input order, but armarMezcla sorts it again. A chosen id that is no
    // longer in the catalog is left out, and an untouched dose reaches ProductoEnMezcla.de as "".
    val mezcla = armarMezcla(insumos.filter { it.id in elegidos }.map { ProductoEnMezcla.de(it, elegidos[it.id]) }, vm.hoy())
    val neo = LocalColoresNeo.current

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TituloDeSeccion("Productos", "Los que van al tanque. Sin dosis escrita se usa la recomendada.")
            if (insumos.isEmpty()) Text("Sin productos en el catálogo de tu organización.", color = neo.tenue)
            insumos.forEach { insumo ->
                val elegido = insumo.id in elegidos
                FilterChip(
                    selected = elegido,
                    onClick = { if (elegido) elegidos.remove(insumo.id) else elegidos[insumo.id] = "" },
                    label = { Text("${insumo.nombreComercial} · ${insumo.formulacion.etiqueta}") },
                )
                if (elegido) {
                    // The recommended dose appears only as the placeholder; it is not written into
                    // the map.
                    CampoTexto(
                        "mezcla-${insumo.id}", elegidos[insumo.id].orEmpty(), "Dosis de ${insumo.nombreComercial}",
                        { elegidos[insumo.id] = it }, placeholder = insumo.dosisRecomendada,
                    )
                }
            }

            // Everything below needs at least one chosen product; with none, only the catalog list
            // shows.
            if (mezcla.pasos.isNotEmpty()) {
                TituloDeSeccion("Orden de carga", mezcla.veredicto)
                mezcla.pasos.forEach { p ->
                    Text("${p.paso}. ${p.texto}", style = MaterialTheme.typography.bodyLarge)
                    p.nota?.let { Text(it, color = neo.tenue, style = MaterialTheme.typography.bodySmall) }
                }
                mezcla.avisos.forEach { a ->
                    Aviso(
                        "${a.titulo}. ${a.motivo} ${a.queHacer}",
                        if (a.severidad == SeveridadAviso.CRITICO) neo.peligroSuave else neo.avisoSuave,
                        MaterialTheme.colorScheme.onSurface,
                    )
                }
                // cosechaSeguraDesde is the ISO date string built by armarMezcla, parsed back to
                // LocalDate here only to format it.
                mezcla.phiDias?.let { phi ->
                    Text(
                        "Intervalo a cosecha: $phi días" +
                            (mezcla.cosechaSeguraDesde?.let { ", si se aplica hoy se cosecha desde el ${fechaLegible(LocalDate.parse(it))}" } ?: "") + ".",
                    )
                }
                if (mezcla.sinPhi.isNotEmpty()) {
                    Text("Sin intervalo a cosecha capturado: ${mezcla.sinPhi.joinToString()}.", color = neo.tenue)
                }
                // toInt drops the fraction for display, so the 1.0 set by armarMezcla shows as 1
                // L.
                mezcla.jarra?.let { j ->
                    TituloDeSeccion("Prueba de jarra", "Con ${j.litros.toInt()} L de la misma agua, en el mismo orden.")
                    j.pasos.forEachIndexed { i, paso -> Text("${i + 1}. $paso") }
                    Text("Deja reposar ${j.minutosReposo} min y busca: ${j.queBuscar.joinToString()}.", color = neo.tenue)
                }
            }
        }

        BarraDeAcciones {
            BotonSecundario("Cancelar", { vm.atras() }, Modifier.weight(1f))
            // Enabled only when the visit is editable and at least one product is chosen. The
            // title joins product names with « + » in loading order, and the detail repeats the
            // numbered steps one per line, so doses appear only in the detail, because texto
            // carries them and nombre does not.
            BotonPrincipal(
                "Agregar como tarea",
                {
                    visitaVm.agregarTarea(
                        titulo = "Mezcla de tanque: " + mezcla.pasos.joinToString(" + ") { it.producto?.nombre.orEmpty() },
                        detalle = mezcla.pasos.joinToString("\n") { "${it.paso}. ${it.texto}" },
                    )
                    vm.atras()
                },
                Modifier.weight(1f),
                habilitado = v.editable && mezcla.pasos.isNotEmpty(),
            )
        }
    }
}

/**
 * La mezcla en su forma más simple: los productos en el orden de su formulación, un aviso por
 * cada uno sin formulación registrada, el intervalo a cosecha más largo y, con dos o más
 * productos, la prueba de jarra en ese mismo orden.
 */
internal fun armarMezcla(productos: List<ProductoEnMezcla>, hoy: LocalDate): ResultadoMezcla {
    // sortedBy is stable, so products with the same formulation order keep their catalog order.
    // Steps are numbered from 1 after sorting: products with orders 3 and 1 become step 1 for the
    // order-1 product and step 2 for the order-3 one.
    val pasos = productos.sortedBy { it.formulacion.orden }.mapIndexed { i, p ->
        PasoDeCarga(i + 1, p.nombre + (p.dosis?.let { " · $it" } ?: ""), p, p.formulacion.ayuda)
    }
    // Each product with an unknown formulation gets its own warning naming it, so two such
    // products yield two warnings.
    val avisos = productos.filter { it.formulacion == Formulacion.DESCONOCIDA }.map { p ->
        AvisoMezcla(
            SeveridadAviso.AVISO,
            "${p.nombre}: ${Formulacion.DESCONOCIDA.etiqueta.lowercase()}",
            Formulacion.DESCONOCIDA.ayuda,
            "Haz la prueba de jarra antes de cargar el tanque.",
            listOf(p.nombre),
        )
    }
    // The longest interval among products that have one, or null when none do. For example, 7 and
    // 14 give 14, and the safe date is then hoy plus 14 days.
    val phi = productos.mapNotNull { it.phiDias }.maxOrNull()
    // The verdict depends only on whether any warnings exist. The jar test is null for fewer than
    // two products, and otherwise reuses the step texts, doses included, in loading order.
    return ResultadoMezcla(
        pasos = pasos,
        avisos = avisos,
        phiDias = phi,
        cosechaSeguraDesde = phi?.let { hoy.plus(it, DateTimeUnit.DAY).toString() },
        sinPhi = productos.filter { it.phiDias == null }.map { it.nombre },
        jarra = if (productos.size < 2) null else PruebaDeJarra(
            litros = 1.0,
            pasos = pasos.map { it.texto },
            minutosReposo = 15,
            queBuscar = listOf("grumos", "nata o aceite encima", "sedimento al fondo", "espuma o calor"),
        ),
        veredicto = if (avisos.isEmpty()) "Con el tanque a medio llenar y el agitador andando." else "Revisa los avisos antes de cargar.",
    )
}
