package com.brivodex.acoply.campo.drenado

/**
 * Lo que la app registró como pendiente de drenar antes del borrado.
 */
sealed interface EstadoPendientes {

    /**
     * Derived counts are clamped at zero, so inconsistent inputs never yield a negative figure.
     */
    data class Contado(
        val total: Int,
        val porTipo: Map<String, Int>,
        /** Token bajo el que se registraron estas entradas, o `null` si no viene. */
        val tokenTareas: String? = null,
        /** Pendientes que esperan revisión. */
        val porRevisar: Int = 0,
        /** Subconjunto de [porRevisar] que son trabajos de `task_update`. */
        val tareasPorRevisar: Int = 0,
    ) : EstadoPendientes {
        /**
         * A missing key counts as zero tasks. deLaRaiz adds tareasPorRevisar back because those
         * were subtracted in both tareas and porRevisar. For example, total 10, tareas 4,
         * porRevisar 3 and tareasPorRevisar 1 give 10 - 4 - 3 + 1 = 4.
         */
        private val tareas: Int
            get() = porTipo["task_update"] ?: 0

        /**
         * Pendientes que no son tareas ni esperan revisión.
         */
        val deLaRaiz: Int
            get() = (total - tareas - porRevisar + tareasPorRevisar).coerceAtLeast(0)

        /**
         * Tareas que no esperan revisión.
         */
        val tareasPorSubir: Int
            get() = (tareas - tareasPorRevisar).coerceAtLeast(0)
    }

    /**
     * El motor no pudo contar. [motivo] es la explicación de por qué.
     */
    data class NoSePudoContar(val motivo: String) : EstadoPendientes

    /**
     * Nadie ha contado todavía.
     */
    data object SinComprobar : EstadoPendientes
}
