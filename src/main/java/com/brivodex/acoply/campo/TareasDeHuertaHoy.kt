package com.brivodex.acoply.campo

import kotlinx.datetime.LocalDate

// Proveedor de la fecha de hoy para las tareas de huerta.
internal fun CampoViewModel.tareasDeHuertaHoy(): LocalDate = hoy()
