package com.brivodex.acoply.campo.drenado

/**
 * Qué página tiene el navegador del drenado:
 *
 *  - **Identidad**: una página por la que se puede navegar sin ser propia.
 *  - **Acoply**: una página propia.
 *  - **Cargando** o **error**: todavía no hay página utilizable.
 */
enum class PaginaDrenado { CARGANDO, ACOPLY, IDENTIDAD, ERROR }
