package com.brivodex.acoply.campo.dominio.sonda

/** De quién salió un umbral, con la etiqueta que lo describe. */
enum class OrigenUmbral(val etiqueta: String) {
    /**
     * Etiqueta is descriptive text; the enum carries no separate key.
     */
    CULTIVO("Propio de este cultivo"),
    ORGANIZACION("Default de tu organización"),
    DEFAULT("Default de Acoply"),
}
