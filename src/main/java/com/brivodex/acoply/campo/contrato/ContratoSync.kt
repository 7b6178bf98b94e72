package com.brivodex.acoply.campo.contrato

/**
 * Constantes del contrato de sincronización con el servidor: versión de esquema, límites,
 * motivos de rechazo, kinds de comando, estados por comando y entidades del pull.
 */
object ContratoSync {
    /** Versión de esquema que la app declara. */
    const val VERSION_ESQUEMA_V1 = 1

    /** Tope de comandos por push. */
    const val MAX_COMANDOS_POR_PUSH = 100

    /** Límite de página que se pide en el pull. */
    const val LIMITE_PULL_POR_OMISION = 500

    /** `true`: el comando manda el `estado_anterior` que la app vio y el servidor puede
     *  rechazarlo con `estado_cambio`. */
    const val ENVIAR_ESTADO_ANTERIOR = true

    /** Códigos de rechazo de un comando. */
    object Motivos {
        /**
         * These strings are matched exactly against the server's codes. Changing a value sends
         * that reason to the generic text.
         */
        const val SIN_PERMISO = "sin_permiso"
        const val HUERTA_FUERA_DE_ALCANCE = "huerta_fuera_de_alcance"
        const val TRANSICION_INVALIDA = "transicion_invalida"
        const val ESTADO_CAMBIO = "estado_cambio"
        const val VISITA_NO_TOMADA = "visita_no_tomada"
        const val VISITA_TOMADA_POR_OTRO = "visita_tomada_por_otro"
        const val PAYLOAD_INVALIDO = "payload_invalido"
        const val COMANDO_INVALIDO = "comando_invalido"
        const val KIND_DESCONOCIDO = "kind_desconocido"

        /** El identificador del comando ya lo usa otro registro. */
        const val CLIENT_UUID_EN_USO = "client_uuid_en_uso"
        const val REGLA_VIOLADA = "regla_violada"
        const val REFERENCIA_INVALIDA = "referencia_invalida"
        const val NO_ENCONTRADO = "no_encontrado"
        const val MOTIVO_REQUERIDO = "motivo_requerido"
        const val VISITA_NO_EDITABLE = "visita_no_editable"
        const val ORG_FUERA_DE_ALCANCE = "org_fuera_de_alcance"
        const val VERSION_NO_SOPORTADA = "version_no_soportada"

        /** Org en sólo lectura (prueba vencida o cuenta suspendida). */
        const val ORG_SOLO_LECTURA = "org_solo_lectura"
        const val ERROR_INTERNO = "error_interno"

        /** Texto por omisión para un motivo de rechazo; sin código o con uno desconocido,
         *  un texto genérico. */
        fun textoPorOmision(codigo: String?): String = when (codigo) {
            // Every code above has a branch here; a new code without a branch shows the generic
            // else text.
            COMANDO_INVALIDO -> "La app mandó un comando incompleto. Avisa a soporte."
            KIND_DESCONOCIDO -> "El servidor no reconoce esta captura. Actualiza la app."
            CLIENT_UUID_EN_USO -> "Ese identificador ya lo usa otro registro."
            REGLA_VIOLADA -> "Una regla de la base lo rechazó."
            REFERENCIA_INVALIDA -> "Se refiere a algo que no existe en esa organización."
            NO_ENCONTRADO -> "La huerta o el registro ya no existe, o ya no lo ves."
            SIN_PERMISO -> "Tu rol no permite esta captura."
            ORG_SOLO_LECTURA -> "La organización está en sólo lectura (prueba vencida o cuenta suspendida): se sube sola cuando la reactiven."
            HUERTA_FUERA_DE_ALCANCE -> "Esa huerta ya no está asignada a ti."
            ESTADO_CAMBIO -> "La tarea cambió mientras tanto: revisa su estado actual y vuelve a moverla si aún hace falta."
            VISITA_NO_TOMADA -> "La visita se liberó desde la web."
            VISITA_TOMADA_POR_OTRO -> "Otra persona o teléfono tiene esta visita."
            VISITA_NO_EDITABLE -> "La visita ya se cerró o se canceló."
            MOTIVO_REQUERIDO -> "Ese cambio necesita un motivo."
            TRANSICION_INVALIDA -> "Ese cambio de estado no está permitido."
            PAYLOAD_INVALIDO -> "Faltó un dato obligatorio o venía con otro formato."
            ERROR_INTERNO -> "Error del servidor; se reintentará."
            // Shares the text of KIND_DESCONOCIDO, because both tell the user to update the app.
            VERSION_NO_SOPORTADA -> "El servidor no reconoce esta captura. Actualiza la app."
            ORG_FUERA_DE_ALCANCE -> "Ya no tienes acceso a esa organización."
            // A missing code gets its own message. Any unknown code falls to else, which echoes it
            // raw: "foo" gives "El servidor la rechazó (foo)."
            null -> "El servidor la rechazó sin decir por qué."
            else -> "El servidor la rechazó ($codigo)."
        }
    }

    /** `kind` de cada comando. */
    object Kinds {
        /**
         * Each value is sent verbatim as the command's kind, so its spelling must match what the
         * server expects.
         */
        const val TAREA_ESTADO = "tarea.estado"
        const val LABOR_REGISTRAR = "labor.registrar"
        const val APLICACION_REGISTRAR = "aplicacion.registrar"
        const val LECTURA_REGISTRAR = "lectura.registrar"
        const val VISITA_CREAR = "visita.crear"
        const val VISITA_COMPLETAR = "visita.completar"
        const val VISITA_BORRADOR = "visita.borrador"
        const val VISITA_TOMAR = "visita.tomar"
        const val VISITA_SOLTAR = "visita.soltar"
    }

    /** Estados por comando del resultado. */
    object Estados {
        /**
         * The wire values are English although the names are Spanish, so compare against the
         * value, not the constant name.
         */
        const val APLICADO = "applied"
        const val DUPLICADO = "duplicate"
        const val RECHAZADO = "rejected"
    }

    /** Entidades que pide el pull. */
    object Entidades {
        // Instantáneas globales.
        const val ALCANCE = "alcance"
        /**
         * A new snapshot entity must also be added to INSTANTANEAS below, because that set is
         * written out by hand, not derived.
         */
        const val TIPOS_LABOR = "tipos_labor"
        const val MERCADOS = "mercados"
        const val INGREDIENTES = "ingredientes"
        const val LMR = "lmr"
        const val SONDAS = "sondas"
        const val CALIBRACIONES = "calibraciones"
        const val UMBRALES_SENSOR = "umbrales_sensor"
        const val ETAPAS_FENOLOGICAS = "etapas_fenologicas"

        /** Entidades de instantánea global. */
        val INSTANTANEAS = setOf(
            ALCANCE, TIPOS_LABOR, MERCADOS, INGREDIENTES, LMR,
            SONDAS, CALIBRACIONES, UMBRALES_SENSOR, ETAPAS_FENOLOGICAS,
        )

        // De huerta.
        const val HUERTAS = "huertas"
        /**
         * A new per-orchard entity must likewise be added to DE_HUERTA. No name belongs to both
         * sets.
         */
        const val EXPEDIENTES = "expedientes"
        const val TAREAS = "tareas"
        const val VISITAS = "visitas"
        const val APLICACIONES = "aplicaciones"

        /** Entidades por huerta. */
        val DE_HUERTA = setOf(HUERTAS, EXPEDIENTES, TAREAS, VISITAS, APLICACIONES)
    }

}
