package com.brivodex.acoply.campo.dominio.visita

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Contenido del campo primitivo: devuelve "" si el campo no existe, no es primitivo o es JsonNull.
 */
fun JsonObject.texto(campo: String): String =
    (this[campo] as? JsonPrimitive)?.contentOrNull ?: ""

/** Como [texto] pero preserva la ausencia: null si no existe o es JsonNull. */
fun JsonObject.textoONulo(campo: String): String? =
    (this[campo] as? JsonPrimitive)?.contentOrNull
