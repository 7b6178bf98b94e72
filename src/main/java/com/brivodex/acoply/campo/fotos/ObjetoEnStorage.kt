package com.brivodex.acoply.campo.fotos

/**
 * Lo que se sabe sobre un objeto en el bucket: su tamaño y la huella de sus
 * bytes, cuando se conocen.
 */
data class ObjetoEnStorage(
    val bytes: Long?,
    val sha256: String? = null,
) {
    /**
     * ¿Es este objeto la foto con esta huella y este largo? Sin huella no lo
     * es nunca; el tamaño solo se compara cuando se conoce.
     */
    fun esLaFoto(huella: String, largo: Long): Boolean {
        val esperada = sha256 ?: return false
        // The stored hash is never lowercased, so it only matches when Storage already reports it
        // in lowercase hex.
        if (esperada != huella.lowercase()) return false
        return bytes == null || bytes == largo
    }
}
