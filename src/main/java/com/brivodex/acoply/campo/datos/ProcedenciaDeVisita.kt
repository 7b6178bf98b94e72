package com.brivodex.acoply.campo.datos

/** Los vínculos de procedencia de una visita: usuario, organización y huerta. */
data class ProcedenciaDeVisita(val usuario_id: String, val org_id: String, val huerta_id: String?)
