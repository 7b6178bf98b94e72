package com.brivodex.acoply.campo.fotos

/** El desplazamiento no coincide con el esperado. */
class DesplazamientoDistinto : Exception("el desplazamiento no coincide")
