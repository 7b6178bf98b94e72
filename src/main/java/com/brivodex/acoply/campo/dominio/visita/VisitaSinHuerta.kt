package com.brivodex.acoply.campo.dominio.visita

/** Una visita cuya huerta ya no está disponible en el teléfono. */
data class VisitaSinHuerta(
    val visita: VisitaLocal,
    /** La organización de la visita sigue en el alcance del teléfono. */
    val orgEnAlcance: Boolean,
)
