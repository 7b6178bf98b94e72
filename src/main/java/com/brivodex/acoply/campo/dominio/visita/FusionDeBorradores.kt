package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.util.sha256

/**
 * Reconciliación borrador-contra-borrador del informe de una visita.
 *
 * Combina la versión del teléfono y la del servidor campo por campo y renglón
 * por renglón (hallazgo/tarea por `clientUuid`): si sólo un lado cambió
 * respecto de la base común, gana ése; si ambos cambiaron a valores distintos,
 * gana el del teléfono cuando éste escribió (y se registra un [Conflicto]) y
 * la web en otro caso. Correrla dos veces sobre el mismo insumo da el mismo
 * resultado.
 */
object FusionDeBorradores {

    /**
     * Resultado de la reconciliación. [borrador] trae la fusión con los
     * conflictos de ambos lados más los nuevos. [evidencias] es la unión de las
     * evidencias de cada lado. [nuevos] son los conflictos detectados en esta
     * fusión.
     */
    data class Resultado(
        val borrador: BorradorVisita,
        val evidencias: List<String>,
        val nuevos: List<Conflicto>,
    )

    /**
     * @param base la versión común que ambos lados conocían.
     * @param telefono lo editado en el teléfono.
     * @param servidor lo que la web tenía.
     * @param telefonoEscribio si el teléfono editó esta visita. Donde ambos
     *   cambiaron, gana el teléfono y se registra el conflicto; si no escribió,
     *   gana la web sin registrar conflicto.
     */
    fun fusionar(
        base: BorradorVisita,
        telefono: BorradorVisita,
        servidor: BorradorVisita,
        evidenciasTelefono: List<String>,
        evidenciasServidor: List<String>,
        ahora: String,
        telefonoEscribio: Boolean = true,
    ): Resultado {
        // Conflictos detectados en esta fusión.
        val conflictos = mutableListOf<Conflicto>()

        /**
         * t == s is checked first so that both sides changing to the same value is not a conflict.
         * When none of the three differ, t is returned.
         */
        fun elegir(campo: String, b: String, t: String, s: String): String = when {
            t == s -> t
            t == b -> s
            s == b -> t
            // Ambos cambiaron a valores distintos. Si el teléfono escribió, gana
            // su valor y se registra el conflicto; si no, la web manda sin aviso.
            else -> if (telefonoEscribio) t.also { conflictos += Conflicto(campo, s, t, ahora) } else s
        }

        fun <T> unirPorId(
            lista: String,
            base: List<T>,
            t: List<T>,
            s: List<T>,
            id: (T) -> String,
            resumen: (T) -> String,
            fusionar: (T?, T, T) -> T,
        ): List<T> {
            val porB = base.associateBy(id)
            val porT = t.associateBy(id)
            val porS = s.associateBy(id)
            // Phone ids come first and server-only ids are appended, and distinct keeps the first
            // occurrence. If an id repeats within one list, associateBy keeps its last row.
            return (t.map(id) + s.map(id)).distinct().mapNotNull { k ->
                val hT = porT[k]; val hS = porS[k]; val hB = porB[k]
                when {
                    // The base row can be null here when both sides added the same id. The callers
                    // then compare against a row built from the id alone.
                    hT != null && hS != null -> fusionar(hB, hT, hS)
                    // Sólo en el teléfono: la web lo quitó. Si es nuevo se
                    // conserva; si cambió respecto de la base se conserva y se
                    // avisa; si no cambió, se quita. Sólo en la web: simétrico.
                    hT != null -> when {
                        hB == null -> hT
                        hT != hB -> hT.also {
                            // The web side is left empty. describir reads an empty valorWeb as
                            // "removed on the web", and resumen is never blank, so the two cases
                            // stay apart.
                            conflictos += Conflicto("$lista[$k]", "", resumen(it), ahora)
                        }
                        else -> null
                    }
                    hS != null -> when {
                        hB == null -> hS
                        hS != hB -> hS.also {
                            conflictos += Conflicto("$lista[$k]", resumen(it), "", ahora)
                        }
                        else -> null
                    }
                    else -> null
                }
            }
        }

        val hallazgos = unirPorId(
            "hallazgos", base.hallazgos, telefono.hallazgos, servidor.hallazgos,
            id = { it.clientUuid },
            resumen = { it.resumenHallazgo() },
        ) { b, t, s ->
            val b2 = b ?: HallazgoBorrador(t.clientUuid)
            fun c(f: String, bb: String, tt: String, ss: String) =
                elegir("hallazgos[${t.clientUuid}].$f", bb, tt, ss)
            HallazgoBorrador(
                clientUuid = t.clientUuid,
                categoria = c("categoria", b2.categoria, t.categoria, s.categoria),
                severidad = c("severidad", b2.severidad, t.severidad, s.severidad),
                descripcion = c("descripcion", b2.descripcion, t.descripcion, s.descripcion),
                agenteSospechado = c("agenteSospechado", b2.agenteSospechado, t.agenteSospechado, s.agenteSospechado),
                evidencias = (t.evidencias + s.evidencias).distinct(),
                certeza = Certeza.de(
                    c("certeza", b2.certeza.clave, t.certeza.clave, s.certeza.clave),
                ),
                ubicacion = c("ubicacion", ubic(b2.ubicacion), ubic(t.ubicacion), ubic(s.ubicacion))
                    .let { v ->
                        when (v) {
                            // The winning value is only a JSON string, so it is mapped back to the
                            // side whose serialization matches. The phone is checked first, so
                            // when both sides serialize equally the phone's object is kept.
                            ubic(t.ubicacion) -> t.ubicacion
                            ubic(s.ubicacion) -> s.ubicacion
                            else -> b2.ubicacion
                        }
                    },
            )
        }

        val tareas = unirPorId(
            "tareas", base.tareas, telefono.tareas, servidor.tareas,
            id = { it.clientUuid },
            resumen = { it.resumenTarea() },
        ) { b, t, s ->
            val b2 = b ?: TareaBorrador(t.clientUuid)
            fun c(f: String, bb: String, tt: String, ss: String) =
                elegir("tareas[${t.clientUuid}].$f", bb, tt, ss)
            TareaBorrador(
                clientUuid = t.clientUuid,
                titulo = c("titulo", b2.titulo, t.titulo, s.titulo),
                detalle = c("detalle", b2.detalle, t.detalle, s.detalle),
                categoria = c("categoria", b2.categoria, t.categoria, s.categoria),
                fechaSugerida = c("fechaSugerida", b2.fechaSugerida, t.fechaSugerida, s.fechaSugerida),
            )
        }

        /**
         * Row conflicts were recorded while building hallazgos and tareas, so they come before
         * top-level ones. aviso describes only the first few.
         */
        val merged = BorradorVisita(
            objetivo = elegir("objetivo", base.objetivo, telefono.objetivo, servidor.objetivo),
            resumen = elegir("resumen", base.resumen, telefono.resumen, servidor.resumen),
            hallazgos = hallazgos,
            tareas = tareas,
            cropSnapshot = elegir("cropSnapshot", base.cropSnapshot, telefono.cropSnapshot, servidor.cropSnapshot),
            variedad = elegir("variedad", base.variedad, telefono.variedad, servidor.variedad),
            etapaFenologica = elegir("etapaFenologica", base.etapaFenologica, telefono.etapaFenologica, servidor.etapaFenologica),
            areaSnapshotHa = elegir("areaSnapshotHa", base.areaSnapshotHa, telefono.areaSnapshotHa, servidor.areaSnapshotHa),
            loteLabel = elegir("loteLabel", base.loteLabel, telefono.loteLabel, servidor.loteLabel),
            // Los conflictos ya existentes en cualquier lado más los nuevos,
            // sin repetir.
            conflictos = (telefono.conflictos + servidor.conflictos + conflictos).distinct(),
        )

        return Resultado(
            borrador = merged,
            evidencias = (evidenciasTelefono + evidenciasServidor).distinct(),
            nuevos = conflictos,
        )
    }

    // ===== Aviso de conflicto legible ========================================
    // No se muestran rutas crudas (`hallazgos[uuid].detalle`): cada conflicto se
    // describe por el renglón que ve el campo.

    private val ETIQUETAS = mapOf(
        "objetivo" to "Objetivo",
        "resumen" to "Indicaciones para el productor",
        "cropSnapshot" to "Cultivo",
        "variedad" to "Variedad",
        "etapaFenologica" to "Etapa fenológica",
        "areaSnapshotHa" to "Superficie",
        "loteLabel" to "Lote",
        "categoria" to "categoría",
        "severidad" to "severidad",
        "descripcion" to "descripción",
        "agenteSospechado" to "agente sospechado",
        "certeza" to "certeza",
        "ubicacion" to "ubicación",
        "titulo" to "título",
        "detalle" to "detalle",
        "fechaSugerida" to "fecha sugerida",
    )

    /**
     * Aviso legible de los conflictos del borrador, describiendo hasta
     * [maximo] de ellos, o null si no hay ninguno.
     */
    fun aviso(b: BorradorVisita, maximo: Int = 4): String? {
        if (b.conflictos.isEmpty()) return null
        val partes = b.conflictos.take(maximo).map { describir(it, b) }
        // For example, 6 conflicts with maximo 4 list four and end with "; y 2 más". A negative
        // maximo makes take throw.
        val resto = b.conflictos.size - partes.size
        return "La web cambió esta visita mientras tanto; se combinaron. Revisa: " +
            partes.joinToString("; ") + (if (resto > 0) "; y $resto más" else "") + "."
    }

    fun describir(c: Conflicto, b: BorradorVisita): String {
        val ruta = Regex("""^(hallazgos|tareas)\[([^\]]+)\](?:\.(\w+))?$""").find(c.campo)
        if (ruta == null) {
            // Top-level names without a label are shown raw.
            val s = ETIQUETAS[c.campo] ?: c.campo
            return "$s: la web puso «${c.valorWeb}», quedó «${c.valorTelefono}»"
        }
        // When the optional field group does not match, campo is "", which marks a whole-row
        // conflict.
        val (lista, uuid, campo) = ruta.destructured
        // The row is looked up in the given borrador, and the fallback text is shown when it is
        // absent there.
        val nombre = if (lista == "hallazgos") {
            val h = b.hallazgos.find { it.clientUuid == uuid }
            "Hallazgo «${h?.resumenHallazgo() ?: "(quitado)"}»"
        } else {
            val t = b.tareas.find { it.clientUuid == uuid }
            "Tarea «${t?.resumenTarea() ?: "(quitada)"}»"
        }
        return if (campo.isNotEmpty()) {
            val s = ETIQUETAS[campo] ?: campo
            "$nombre, $s: la web puso «${c.valorWeb}», quedó «${c.valorTelefono}»"
        } else if (c.valorWeb.isEmpty()) {
            "$nombre: la web lo quitó, pero aquí cambió; se conservó"
        } else {
            "$nombre: lo quitaste aquí, pero la web lo cambió; se conservó"
        }
    }

    /**
     * A null location and one whose aJson() is null both become "", so they compare as equal.
     */
    private fun ubic(u: Ubicacion?): String =
        u?.aJson()?.toString() ?: ""

    private fun HallazgoBorrador.resumenHallazgo(): String =
        descripcion.ifBlank { categoria }.ifBlank { "(hallazgo sin descripción)" }

    private fun TareaBorrador.resumenTarea(): String =
        titulo.ifBlank { "(tarea sin título)" }

    /**
     * Generador de `clientUuid` determinista por visita: el n-ésimo llamado
     * produce siempre el mismo id, derivado del SHA-256 de [visitaId] y la
     * posición, con formato de UUID.
     */
    fun idsPorPosicion(visitaId: String): () -> String {
        var renglon = 0
        return {
            // The counter lives in this closure, so every generator starts at 0. Two generators
            // for the same visitaId yield the same id sequence.
            val b = sha256("$visitaId:renglon:${renglon++}".encodeToByteArray())
            // Masking with 0xFF stops negative bytes from printing as "-1", and padStart turns
            // 0x0a into "0a". Sixteen bytes therefore always give exactly 32 hex characters.
            val c = b.take(16).joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
                .toCharArray()
            c[12] = '8' // versión 8 de UUID
            // The first hex digit of the ninth byte keeps only its low two bits, so it becomes 8,
            // 9, a or b. For example 'f' (15) and 3 gives 3, which maps to 'b'.
            c[16] = "89ab"[c[16].digitToInt(16) and 3]
            val s = String(c)
            "${s.substring(0, 8)}-${s.substring(8, 12)}-${s.substring(12, 16)}-${s.substring(16, 20)}-${s.substring(20, 32)}"
        }
    }
}
