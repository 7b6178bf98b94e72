package com.brivodex.acoply.campo.dominio.sonda

/** Umbrales efectivos. Prioridad: cultivo > organización > plausible del contrato. `cultivo` es
 *  texto; si no coincide con ningún umbral configurado, cae a organización/default. */
object Umbrales {

    /** Umbral efectivo de UNA variable, o null si no hay ninguno aplicable. */
    fun efectivo(
        configurados: List<UmbralConfigurado>, variable: VariableSonda, cultivo: String?,
    ): UmbralEfectivo? {
        // A crop-specific entry is looked up only when a crop is given. If several entries share
        // the same variable and crop, the first one in the list wins.
        if (cultivo != null) {
            configurados.firstOrNull { it.variable == variable.clave && it.cultivo == cultivo }
                ?.let { return UmbralEfectivo(it.min, it.max, OrigenUmbral.CULTIVO) }
        }
        // Organization-wide entries are the ones with a null crop. Crop text that matches nothing
        // also ends up here.
        configurados.firstOrNull { it.variable == variable.clave && it.cultivo == null }
            ?.let { return UmbralEfectivo(it.min, it.max, OrigenUmbral.ORGANIZACION) }
        // Last resort is the variable's own plausible range, tagged DEFAULT. The result is null
        // only when that is missing too.
        variable.plausible?.let { return UmbralEfectivo(it.first, it.second, OrigenUmbral.DEFAULT) }
        return null
    }

    /** Umbrales efectivos de TODAS las variables (alimenta validar/fueraDeRango). */
    fun resolver(
        configurados: List<UmbralConfigurado>, cultivo: String?,
    ): Map<VariableSonda, UmbralEfectivo> =
        VariableSonda.entries.mapNotNull { v -> efectivo(configurados, v, cultivo)?.let { v to it } }
            .toMap()

    /** Rango plausible / "aceptable" de una variable: el umbral efectivo si lo hay; si no, el
     *  plausible de la propia variable. */
    fun rangoPlausible(
        variable: VariableSonda, umbrales: Map<VariableSonda, UmbralEfectivo>? = null,
    ): Pair<Double, Double>? = umbrales?.get(variable)?.let { it.min to it.max } ?: variable.plausible
}
