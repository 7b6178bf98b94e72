package com.brivodex.acoply.campo.dominio.reglas

/**
 * Maquina de estados de una tarea a nivel de app.
 *
 * Topologia:
 *  - cualquiera -> la misma
 *  - PENDIENTE / EN_PROCESO -> HECHA / NO_PUDE / CANCELADA
 *  - PENDIENTE / HECHA / NO_PUDE -> EN_PROCESO
 *  - EN_PROCESO -> PENDIENTE
 *  - HECHA -> EN_PROCESO / CANCELADA. Reabrir una HECHA a PENDIENTE no se permite.
 *  - NO_PUDE -> PENDIENTE / EN_PROCESO / CANCELADA
 *  - CANCELADA -> nada (terminal)
 */
object TransicionesTarea {

    /**
     * Same-state moves are absent here because esValida accepts them first. Every state needs a
     * key, since getValue throws for a missing one. The empty set makes CANCELADA terminal.
     */
    private val APP: Map<EstadoTarea, Set<EstadoTarea>> = mapOf(
        EstadoTarea.PENDIENTE to setOf(
            EstadoTarea.EN_PROCESO, EstadoTarea.HECHA, EstadoTarea.NO_PUDE, EstadoTarea.CANCELADA,
        ),
        EstadoTarea.EN_PROCESO to setOf(
            EstadoTarea.PENDIENTE, EstadoTarea.HECHA, EstadoTarea.NO_PUDE, EstadoTarea.CANCELADA,
        ),
        EstadoTarea.HECHA to setOf(EstadoTarea.EN_PROCESO, EstadoTarea.CANCELADA),
        EstadoTarea.NO_PUDE to setOf(
            EstadoTarea.PENDIENTE, EstadoTarea.EN_PROCESO, EstadoTarea.CANCELADA,
        ),
        EstadoTarea.CANCELADA to emptySet(),
    )

    /** true si pasar de [de] a [a] respeta la maquina de estados de la app. */
    fun esValida(de: EstadoTarea, a: EstadoTarea): Boolean =
        de == a || a in APP.getValue(de)
}
