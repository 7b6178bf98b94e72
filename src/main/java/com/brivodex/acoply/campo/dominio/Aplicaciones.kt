package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.dominio.reglas.IntervaloSeguridad
import com.brivodex.acoply.campo.util.LecturaNumero
import com.brivodex.acoply.campo.util.interpretarEntero
import com.brivodex.acoply.campo.util.interpretarNumero
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** Rótulo de carencia cuando no hay fecha válida con la que calcularla. */
const val SIN_FECHA_DE_CARENCIA = "Sin fecha válida; no se puede calcular la carencia"

/** Unidades de dosis en las que se puede expresar una aplicación: por área (`/ha`) y por 100 L de mezcla. */
val UNIDADES_DE_DOSIS: List<String> = listOf("L/ha", "kg/ha", "mL/100L", "g/100L")

/** Etiquetas de protección personal (EPP) que puede marcar quien aplica. */
val OPCIONES_EPP: List<String> = listOf(
    "Guantes", "Careta / lentes", "Overol / traje", "Botas", "Respirador", "Mandil impermeable",
)

/** Número tecleado en un campo, o null si no se puede leer; `negativos` admite signo. */
fun numero(texto: String, negativos: Boolean = false): Double? {
    // Any reading other than a number, such as unreadable text, turns into null for the caller.
    val lectura = interpretarNumero(texto, negativos)
    return (lectura as? LecturaNumero.Numero)?.valor
}

/** Rótulo de carencia a partir del plazo en días. Tres estados: sin fecha válida con la que calcular, ya libre y en carencia con los días. */
fun etiquetaCarencia(dias: Int?): String = when {
    dias == null -> SIN_FECHA_DE_CARENCIA
    // Zero days counts as already out of withholding, not as zero days left.
    dias <= 0 -> "Fuera de carencia"
    else -> "En carencia (${dias} d)"
}

/**
 * Vista previa de la fecha segura de cosecha con la fecha de aplicación y el plazo tecleado. Reutiliza `IntervaloSeguridad`; sin días válidos no hay vista previa.
 */
fun vistaPreviaFechaSegura(fecha: LocalDate, phiTecleado: String): String? {
    // Text that is not a readable whole number gives no preview rather than an error.
    val dias = (interpretarEntero(phiTecleado) as? LecturaNumero.Numero)?.valor ?: return null
    return IntervaloSeguridad.fechaSeguraCosecha(fecha.toString(), dias)
}

// --- Lectores tolerantes del payload remoto.

/** Campo del payload como lista de textos. Los no-texto se omiten; ausente o no-lista → []. */
internal fun JsonObject.textos(campo: String): List<String> =
    (this[campo] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

/** Entero exacto de un primitivo; decimal, texto, fuera de rango o no-número → null. */
internal fun JsonObject.entero(campo: String): Int? {
    val primitivo = this[campo] as? JsonPrimitive ?: return null
    // A quoted number such as "5" is rejected even though it could be parsed.
    if (primitivo.isString) return null
    val d = primitivo.doubleOrNull ?: return null
    // Fractions and values beyond Int.MAX_VALUE give null: 3.0 → 3, 2.5 → null, 3e9 → null. NaN
    // and infinity also fail this test.
    return if (d == kotlin.math.floor(d) && kotlin.math.abs(d) <= Int.MAX_VALUE) d.toInt() else null
}
