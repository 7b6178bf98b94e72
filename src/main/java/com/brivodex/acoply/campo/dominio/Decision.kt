package com.brivodex.acoply.campo.dominio

/**
 * El veredicto de una regla: si procede o no y, si no, por qué.
 */
sealed interface Decision {
    /** Sí procede: la regla se cumple y se sigue adelante. */
    data object Si : Decision {
        /**
         * Si never carries a reason, so motivo is always null here and permitida is true only for
         * this case.
         */
        override val motivo: String? get() = null
    }

    /** No procede: [motivo] explica el bloqueo. */
    data class No(override val motivo: String) : Decision

    /** `true` si no hay bloqueo. */
    val permitida: Boolean get() = this is Si

    /** Por qué no se permite; `null` cuando va bien. */
    val motivo: String?
}
