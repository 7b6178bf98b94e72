package com.brivodex.acoply.campo.dominio

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Lo que el dispositivo entiende de lo que el usuario puede capturar en una organización
 * concreta.
 *
 * Repite en el cliente las reglas de la base para rechazar antes de enviar; quien decide
 * sigue siendo la base.
 */
data class PermisoEnOrg(
    val orgId: String,
    /** `miembro` o `asesora`. */
    val relacion: String?,
    val roles: List<String>,
    /** Roles dentro de una organización que asesora. */
    val rolesComoAsesora: List<String> = emptyList(),
    val soloLectura: Boolean = false,
    /** Si la fila trae `solo_lectura`. */
    val conSoloLectura: Boolean = false,
    /** Si la fila trae `roles_asesora`. */
    val conRolesAsesora: Boolean = false,
    /** Huertas asignadas; null = todas. */
    val huertasPropias: Set<String>? = null,
    /** Si quizá asesora esta organización desde otra; sólo se advierte en los rechazos. */
    val quizaAsesoraPorOtra: Boolean = false,
) {
    private val esMiembro: Boolean get() = relacion == RELACION_MIEMBRO
    private val esProductor: Boolean get() = esMiembro && roles.contains(ROL_PRODUCTOR)
    private val esAsesorInterno: Boolean get() = esMiembro && roles.contains(ROL_ASESOR)

    /** También cuenta como miembro con roles de asesoría ([rolesComoAsesora]). */
    private val esAsesorExterno: Boolean
        get() = (relacion == RELACION_ASESORA || esMiembro) && ROL_ASESOR in rolesComoAsesora

    /**
     * Indica si la asignación cubre la huerta: sin lista de huertas propias cubre cualquiera;
     * con lista, sólo una huerta conocida que esté en ella.
     */
    private fun esPropia(huertaId: String?): Boolean =
        huertasPropias == null || (huertaId != null && huertaId in huertasPropias)

    /** Como asesor externo escribe en toda la organización; como interno, sólo en lo suyo. */
    fun esAsesorEn(huertaId: String?): Boolean = esAsesorExterno || (esAsesorInterno && esPropia(huertaId))

    /** Cancelar una tarea exige poder capturar tareas en la huerta y además asesorarla. */
    fun puedeCancelarTarea(huertaId: String?): Boolean =
        puede(AccionDeCampo.TAREA, huertaId).permitida && esAsesorEn(huertaId)

    /**
     * Checks run in a fixed order (read-only, then role, then orchard), and the first one that
     * fails gives the rejection reason.
     */
    fun puede(accion: AccionDeCampo, huertaId: String?): Decision {
        // La sólo lectura corre antes que cualquier otra regla, sin importar el rol ni la huerta.
        if (soloLectura) {
            return Decision.No(SOLO_LECTURA)
        }
        val autorizaElRol = when (accion) {
            // Producers do not capture visits, and external advisors do not capture probe
            // readings.
            AccionDeCampo.VISITA -> esAsesorInterno || esAsesorExterno
            AccionDeCampo.LABOR, AccionDeCampo.TAREA, AccionDeCampo.APLICACION ->
                esProductor || esAsesorInterno || esAsesorExterno
            AccionDeCampo.LECTURA -> esProductor || esAsesorInterno
        }
        if (!autorizaElRol) {
            return Decision.No(motivoPorRol(accion))
        }
        val autorizaLaHuerta = when (accion) {
            // For visits and applications, only an external advisor skips the orchard check; a
            // producer is held to assigned orchards here.
            AccionDeCampo.VISITA, AccionDeCampo.APLICACION -> esAsesorExterno || esPropia(huertaId)
            // El productor captura labores y tareas en cualquier huerta de la org.
            AccionDeCampo.LABOR, AccionDeCampo.TAREA ->
                esProductor || esAsesorExterno || esPropia(huertaId)
            // La lectura sólo se registra en huertas asignadas.
            AccionDeCampo.LECTURA -> esPropia(huertaId)
        }
        if (!autorizaLaHuerta) {
            // Una lectura se rechaza con otro mensaje que el resto de capturas.
            val msg = when {
                // This comes before the reading check, so a null orchard always gets SIN_HUERTA,
                // even for a reading.
                huertaId == null -> SIN_HUERTA
                accion == AccionDeCampo.LECTURA -> LECTURA_FUERA_DE_ASIGNACION
                else -> FUERA_DE_ASIGNACION
            }
            return Decision.No(msg)
        }
        return Decision.Si
    }

    private fun motivoPorRol(accion: AccionDeCampo): String {
        // This hint is added only to the two role messages that end with $duda.
        val duda = if (quizaAsesoraPorOtra) QUIZA_ASESORA_POR_OTRA else ""
        // Una relación desconocida no dice nada de lo que se puede capturar.
        if (relacion != RELACION_MIEMBRO && relacion != RELACION_ASESORA) {
            return "Sincroniza con señal para saber qué puedes capturar en esta organización."
        }
        // This is an advisory row whose advisory roles lack the advisor role.
        if (relacion == RELACION_ASESORA && !esAsesorExterno) {
            return "Por el vínculo de asesoría sólo escribe el asesor técnico de tu organización; tú puedes consultar lo de esta huerta."
        }
        // An external advisor passes the role check for every action except LECTURA, unless they
        // are also producer or internal advisor.
        if (esAsesorExterno) {
            return when (accion) {
                AccionDeCampo.LECTURA ->
                    "Como asesor externo no registras lecturas de sonda en esta organización: las registran su productor o su asesor técnico."
                else -> "Tu vínculo de asesoría no permite esta captura."
            }
        }
        // The roles are listed as they came, so a member with an empty list sees "sin rol".
        if (!esProductor && !esAsesorInterno) {
            val rol = roles.joinToString(", ").ifEmpty { "sin rol" }
            return "Tu rol ($rol) no captura en campo: visitas, labores, aplicaciones, lecturas y tareas las registran el productor y el asesor técnico.$duda"
        }
        // A producer who is not an advisor fails the role check only for VISITA.
        return when (accion) {
            AccionDeCampo.VISITA -> "Las visitas las captura el asesor técnico de la huerta.$duda"
            else -> "Tu rol no permite esta captura."
        }
    }

    companion object {
        const val RELACION_MIEMBRO = "miembro"
        const val RELACION_ASESORA = "asesora"
        const val ROL_PRODUCTOR = "Productor"
        const val ROL_ASESOR = "Asesor Técnico"

        const val SOLO_LECTURA =
            "La organización está en sólo lectura (prueba vencida o cuenta suspendida): " +
                "la base no acepta capturas hasta reactivarla."
        const val SIN_HUERTA = "Abre la huerta para saber qué puedes capturar en ella."
        const val FUERA_DE_ASIGNACION =
            "Esta huerta la ves por el vínculo de asesoría, no por tus asignaciones: " +
                "esta captura la hacen quienes la tienen asignada."
        const val LECTURA_FUERA_DE_ASIGNACION =
            "Esta huerta la ves por el vínculo de asesoría, no por tus asignaciones: " +
                "la lectura de sonda la registran su productor o su asesor técnico asignado."
        const val QUIZA_ASESORA_POR_OTRA =
            " Si la asesoras como asesor técnico de otra de tus organizaciones, la base " +
                "sí te lo acepta, pero este teléfono todavía no puede comprobarlo: hazlo en Acoply web."

        /** Lee una fila de permisos; null si no trae `org_id`. */
        fun desde(fila: JsonObject): PermisoEnOrg? {
            // Textos de un arreglo JSON; null si la clave no es un arreglo.
            fun textos(clave: String): List<String>? =
                (fila[clave] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

            val orgId = fila.texto("org_id") ?: return null
            val relacion = fila.texto("relacion")
            val roles = textos("roles") ?: emptyList()
            // A string value is rejected just below, so the text "false" leaves soloLectura null,
            // which reads as false and keeps conSoloLectura false.
            val primitivo = fila["solo_lectura"] as? JsonPrimitive
            // Sólo un booleano JSON cuenta; un texto "false" no.
            val soloLectura = primitivo?.takeUnless { it.isString }?.booleanOrNull
            val conSoloLectura = soloLectura != null
            val roA = textos("roles_asesora")
            val conRolesAsesora = roA != null
            val propias = textos("huertas_propias")
            // null (todas) no es lo mismo que una lista vacía (ninguna).
            val huertasPropias = propias?.toSet()
            // roles_asesora wins when present. For example, roles ["Asesor Técnico"] without
            // roles_asesora gives rolesComoAsesora ["Asesor Técnico"] and empty roles, because
            // member-only checks never apply to this relation.
            return if (relacion == RELACION_ASESORA) {
                // En una fila de asesoría los roles cuentan como roles de asesoría.
                PermisoEnOrg(orgId, relacion, roles = emptyList(),
                    rolesComoAsesora = roA ?: roles, soloLectura = soloLectura ?: false,
                    conSoloLectura = conSoloLectura, conRolesAsesora = conRolesAsesora,
                    huertasPropias = huertasPropias)
            } else {
                PermisoEnOrg(orgId, relacion, roles, rolesComoAsesora = roA ?: emptyList(),
                    soloLectura = soloLectura ?: false, conSoloLectura = conSoloLectura,
                    conRolesAsesora = conRolesAsesora, huertasPropias = huertasPropias)
            }
        }

        /**
         * Lee todas las filas, descarta las que no se pueden leer y completa lo que una fila no
         * trae: a una asesoría sin roles de asesoría le presta los roles de miembro, y a un
         * miembro sin rol de asesor le marca si es asesor técnico en otra de sus organizaciones.
         */
        fun deAlcance(filas: List<JsonObject>): List<PermisoEnOrg> {
            // Any exception while reading a row drops only that row, the same as a row without
            // org_id.
            val planas = filas.mapNotNull { runCatching { desde(it) }.getOrNull() }
            val miembros = planas.filter { it.relacion == RELACION_MIEMBRO }
            // Roles from every member row are merged without duplicates. For example,
            // ["Productor"] and ["Productor", "Asesor Técnico"] give ["Productor", "Asesor
            // Técnico"].
            val rolesDeMiembro = miembros.flatMap { it.roles }.distinct()
            return planas.map {
                when {
                    // This applies only to an advisory row that brought neither solo_lectura nor
                    // roles_asesora and ended up with no roles. That row receives every member
                    // role merged above.
                    it.relacion == RELACION_ASESORA && !it.conSoloLectura && !it.conRolesAsesora &&
                        it.rolesComoAsesora.isEmpty() ->
                        it.copy(rolesComoAsesora = rolesDeMiembro)
                    // Se mira el rol de asesor en los roles de miembro de las otras organizaciones.
                    it.relacion == RELACION_MIEMBRO && !it.conRolesAsesora &&
                        ROL_ASESOR !in it.roles ->
                        it.copy(quizaAsesoraPorOtra = miembros.any { m ->
                            m.orgId != it.orgId && ROL_ASESOR in m.roles
                        })
                    else -> it
                }
            }
        }
    }
}
