package com.brivodex.acoply.campo.dominio.visita

/** Tipo de visita; [clave] es la que usa el servidor. */
enum class TipoVisita(val clave: String, val etiqueta: String, val ayuda: String) {
    DIAGNOSTICO(
        clave = "dx_agronomico",
        etiqueta = "Diagnóstico agronómico",
        ayuda = "Visita de diagnóstico. Emite hallazgos nuevos y ajusta la receta.",
    ),
    SEGUIMIENTO(
        clave = "reporte_seguimiento",
        etiqueta = "Reporte de seguimiento",
        ayuda = "Visita corta. Verifica qué se ejecutó de lo recomendado y cómo respondió el huerto.",
    );

    companion object {
        fun de(clave: String?): TipoVisita? = entries.firstOrNull { it.clave == clave }

        /** Etiqueta legible de una clave del servidor; la propia clave si no se conoce. */
        fun etiquetaDe(clave: String?): String {
            // Keys with an enum entry resolve to its label first.
            de(clave)?.let { return it.etiqueta }
            // This key has a label but no enum entry, so de returns null for it.
            if (clave == "expediente_inicial") return "Expediente inicial"
            // Other unknown keys are shown raw; a null key becomes the generic "Visita".
            return clave ?: "Visita"
        }
    }
}
