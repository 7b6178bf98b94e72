package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Foto_local

/**
 * Una foto de la visita con su estado de subida.
 *
 * [subida] es true cuando [estado] es "subida". [hallazgo] es el UUID del hallazgo
 * al que está agregada, o null.
 *
 * [descripcion] y [etiqueta] son opcionales. [sinDescribir] es true si ambas están en blanco.
 */
data class FotoDeVisita(
    val fotoId: String,
    val ruta: String,
    val archivo: String,
    val hallazgo: String?,
    val estado: String,
    val bytes: Long,
    val sha256: String,
    val error: String?,
    val descripcion: String = "",
    val etiqueta: String = "",
    val sha256Servidor: String? = null,
    /** true si la huella fue rechazada. */
    val huellaRechazada: Boolean = false,
) {
    /**
     * Exact comparison: any other state text, including another casing, counts as not uploaded.
     */
    val subida: Boolean get() = estado == "subida"
    /**
     * Whitespace-only text counts as blank, so such a photo is still undescribed.
     */
    val sinDescribir: Boolean get() = descripcion.isBlank() && etiqueta.isBlank()

    companion object {
        // huella_rechazada is stored as a Long; only 1 maps to true, so 0 or any other value means
        // not rejected.
        fun desde(f: Foto_local) = FotoDeVisita(
            fotoId = f.foto_id,
            ruta = f.ruta,
            archivo = f.archivo,
            hallazgo = f.hallazgo_uuid,
            estado = f.estado,
            bytes = f.bytes,
            sha256 = f.sha256,
            error = f.ultimo_error,
            descripcion = f.descripcion,
            etiqueta = f.etiqueta,
            sha256Servidor = f.sha256_servidor,
            huellaRechazada = f.huella_rechazada == 1L,
        )
    }
}
