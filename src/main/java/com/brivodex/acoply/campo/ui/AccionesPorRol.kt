package com.brivodex.acoply.campo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.dominio.AccionDeCampo
import com.brivodex.acoply.campo.dominio.Decision
import com.brivodex.acoply.campo.dominio.PermisoEnOrg
import com.brivodex.acoply.campo.dominio.de

/**
 * Permiso del usuario en [orgId] (`null` si no hay org, si aún no carga o si no tiene permiso en ella), leído de
 * los permisos que expone el [vm] (ver [de]).
 */
@Composable
internal fun permisoEn(vm: CampoViewModel, orgId: String?): PermisoEnOrg? {
    // remember(vm) keeps one flow per ViewModel; building a new flow on each recomposition would
    // restart collection and drop back to the null initial value.
    val permisos by remember(vm) { vm.permisos() }.collectAsStateWithLifecycle(initialValue = null)
    // Copied to a local so the null check below smart-casts; a delegated property can't be
    // smart-cast.
    val lista = permisos
    // Callers get null both when there is no org and before the first emission, so they can't tell
    // the two apart.
    if (orgId == null || lista == null) return null
    return de(lista, orgId)
}

/**
 * Pinta una acción según el rol: `null` (aún sin cargar) no compone nada; si no, [contenido] recibe si la
 * [decision] la permite y, debajo, se muestra el motivo de la decisión si lo trae.
 */
@Composable
internal fun AccionPorRol(
    decision: Decision?,
    modifier: Modifier = Modifier,
    contenido: @Composable (permitida: Boolean) -> Unit,
) {
    // No decision yet means nothing is composed, not even an empty Column, so the action stays
    // hidden instead of showing as allowed or blocked.
    if (decision == null) return
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        contenido(decision.permitida)
        // The reason shows whenever it is present, even when the action is allowed.
        decision.motivo?.let { MotivoDeRol(it) }
    }
}

/** Motivo por el que el rol limita una acción, en texto tenue; el lector de pantalla lo anuncia como no disponible. */
@Composable
internal fun MotivoDeRol(motivo: String, modifier: Modifier = Modifier) {
    // contentDescription replaces the spoken text, so the screen reader reads the prefixed message
    // instead of the bare reason.
    Text(
        text = motivo,
        color = LocalColoresNeo.current.tenue,
        style = MaterialTheme.typography.bodySmall,
        modifier = modifier.semantics { contentDescription = "No disponible: $motivo" },
    )
}

/** Si el permiso deja capturar al menos una acción de campo (visita, labor o aplicación) en [huertaId]. */
fun capturaAlgo(p: PermisoEnOrg, huertaId: String): Boolean =
    listOf(AccionDeCampo.VISITA, AccionDeCampo.LABOR, AccionDeCampo.APLICACION)
        .any { p.puede(it, huertaId).permitida }
