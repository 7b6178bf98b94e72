/*
 * Lists the formulation types a product can have in a tank mix, each with a stored key, a display
 * label, a position in the mixing sequence and a short explanation. `orden` gives that position.
 * Declaration order does not follow `orden`, so anything that sequences products must sort by
 * `orden` rather than by ordinal or by `entries` order. The companion's `de` turns a stored key
 * back into an entry and falls back to DESCONOCIDA.
 */
package com.brivodex.acoply.campo.dominio.mezcla

// Tipo de formulación de un producto y su lugar en la secuencia de mezcla
// en el tanque.
enum class Formulacion(
    val clave: String,
    val etiqueta: String,
    // Dónde cae en la secuencia de acople: mientras más alto, más tarde entra.
    val orden: Int,
    // Explicación breve de por qué entra en ese lugar.
    val ayuda: String,
) {
    ACONDICIONADOR(
        clave = "acondicionador",
        etiqueta = "Acondicionador de agua / regulador de pH",
        orden = 10,
        ayuda = "Ajusta el agua ANTES de que entre ningún producto; después ya no sirve de nada.",
    ),
    /**
     * WP, WG and SP use the consecutive values 20–22. This keeps the dry products together, after
     * ACONDICIONADOR (10) and before SC (30).
     */
    WP(
        clave = "WP",
        etiqueta = "Polvo humectable (WP / PH)",
        orden = 20,
        ayuda = "Seco. Necesita agua y agitación para dispersarse.",
    ),
    WG(
        clave = "WG",
        etiqueta = "Granulado dispersable (WG / GD)",
        orden = 21,
        ayuda = "Seco. Se deshace en agua antes de que entre otra cosa.",
    ),
    SP(
        clave = "SP",
        etiqueta = "Polvo soluble (SP)",
        orden = 22,
        ayuda = "Seco, pero se disuelve; entra con los secos.",
    ),
    SC(
        clave = "SC",
        etiqueta = "Suspensión concentrada (SC / F)",
        orden = 30,
        ayuda = "Ya viene dispersado; después de los secos.",
    ),
    SL(
        clave = "SL",
        etiqueta = "Líquido soluble (SL)",
        orden = 40,
        ayuda = "Disolución verdadera; no compite con los secos.",
    ),
    EC(
        clave = "EC",
        etiqueta = "Concentrado emulsionable (EC / CE)",
        orden = 50,
        ayuda = "Forma la emulsión en el tanque: si entra antes, impide que los secos se dispersen.",
    ),
    /**
     * EW is declared after EC but has a lower `orden` (45 against 50), so it enters the tank
     * before EC.
     */
    EW(
        clave = "EW",
        etiqueta = "Emulsión en agua (EW)",
        orden = 45,
        ayuda = "Emulsión ya formada; antes de los emulsionables.",
    ),
    /**
     * OD's `orden` of 35 places it between SC (30) and SL (40), even though it is declared after
     * both.
     */
    OD(
        clave = "OD",
        etiqueta = "Dispersión oleosa (OD)",
        orden = 35,
        ayuda = "Lleva aceite: después de las suspensiones acuosas.",
    ),
    ACEITE(
        clave = "aceite",
        etiqueta = "Aceite (mineral, vegetal, parafínico)",
        orden = 60,
        ayuda = "Al final: altera la tensión superficial de todo lo anterior.",
    ),
    COADYUVANTE(
        clave = "coadyuvante",
        etiqueta = "Coadyuvante / adherente / surfactante",
        orden = 70,
        ayuda = "Siempre el último antes de completar el volumen.",
    ),
    /**
     * NUTRIENTE (55) and BIOLOGICO (58) fall between EC (50) and ACEITE (60), ahead of the oil
     * despite being declared after it.
     */
    NUTRIENTE(
        clave = "nutriente",
        etiqueta = "Fertilizante foliar",
        orden = 55,
        ayuda = "Puede precipitar con otros; ojo con el calcio.",
    ),
    BIOLOGICO(
        clave = "biologico",
        etiqueta = "Biológico (Bacillus, hongos, extractos)",
        orden = 58,
        ayuda = "Son organismos vivos: el pH extremo y algunos fungicidas los matan.",
    ),

    // Lo que no tiene una clave conocida cae aquí (ver [de]).
    DESCONOCIDA(
        clave = "desconocida",
        etiqueta = "Sin formulación registrada",
        orden = 99,
        ayuda = "No se sabe cómo se dispersa. El orden que sugiere la app no lo cubre.",
    ),
    ;

    companion object {
        /**
         * Finds the key by exact, case-sensitive comparison over `entries`. For example, "wp" or
         * null matches nothing and returns DESCONOCIDA.
         */
        fun de(clave: String?): Formulacion =
            entries.find { it.clave == clave } ?: DESCONOCIDA
    }
}
