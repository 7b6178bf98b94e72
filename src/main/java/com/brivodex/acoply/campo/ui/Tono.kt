package com.brivodex.acoply.campo.ui

/** Tono con que se muestra un [TextoDrenado]. */
enum class Tono { EXITO, AVISO, NEUTRO }
