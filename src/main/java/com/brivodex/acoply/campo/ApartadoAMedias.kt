package com.brivodex.acoply.campo

/** Lo guardado quedó a medio apartar; envuelve la causa del fallo. */
class ApartadoAMedias(causa: Exception) : Exception("Lo guardado quedó a medio apartar", causa)
