package com.brivodex.acoply.campo.sso

/** Almacén del `state` y su [EntradaPkce] para la ida SSO. */
interface AlmacenPkce {
    /**
     * Nullable: callers must handle a state with no stored entry.
     */
    fun buscar(state: String): EntradaPkce?
    fun guardar(state: String, entrada: EntradaPkce)
    fun liberar(state: String)
    /** Poda las entradas según [limiteMs]. */
    fun podar(limiteMs: Long)
}
