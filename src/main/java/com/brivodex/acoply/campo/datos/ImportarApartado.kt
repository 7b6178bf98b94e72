package com.brivodex.acoply.campo.datos

/**
 * **Importa un paquete al repositorio con huecos**.
 *
 * `importar` añade al repositorio destino el trabajo que le falta, sin borrar nada:
 *
 *  - **Capturas.** Se importan por `client_uuid`; solo cuentan las que no estaban.
 *  - **Por revisar.** Se copian enteras las que el destino no tiene.
 *  - **Visitas.** Se copian las que el destino no tiene, con la secuencia de su comando de toma
 *    si ese comando ya está en el destino.
 *  - **Fotos.** Las que el destino no tiene; si su archivo no está listo, llegan `apartada`.
 *
 * Las escrituras en el destino van en una sola transacción.
 */
object ImportarApartado {
    private const val ESTADO_CAPTURANDO = "capturando"
    private const val ESTADO_QUITADA = "quitada"

    /**
     * Estado con que entra una foto cuyo archivo no está listo en el destino; el estado que
     * traía se guarda como estado previo para poder restaurarla.
     */
    const val ESTADO_APARTADA = "apartada"

    /**
     * Los *kinds* de los comandos que nacen de una visita. Si el destino tiene alguno sin subir,
     * no adopta la identidad de dispositivo del paquete.
     */
    private val KINDS_DE_VISITA =
        setOf(
            "visita.crear",
            "visita.tomar",
            "visita.borrador",
            "visita.completar",
            "visita.soltar",
            "lectura.registrar",
        )

    /**
     * Añade al repositorio lo que el paquete trae y el destino no tiene, según
     * `client_uuid` / `visita_id` / `foto_id`.
     *
     * `archivoListo` dice si el archivo de una foto está disponible en el destino. Si no lo
     * está (y la foto no estaba `quitada`), la foto entra como `apartada`.
     */
    fun importar(
        origen: BaseCampo,
        destino: BaseCampo,
        archivoListo: (archivo: String) -> Boolean,
    ): Resumen {
        val capturas = origen.outboxQueries.sinSubirTodos().executeAsList()
        val revisar = origen.porRevisarQueries.todos().executeAsList()
        val visitas = origen.visitaQueries.todas().executeAsList()
        val fotos = origen.fotoQueries.sinSubirTodas().executeAsList()
        val dispositivo = origen.estadoSyncQueries.leer(CLAVE_DISPOSITIVO).executeAsOneOrNull()

        // Every write below, including the device identity, commits or rolls back together. The
        // reads from origen above run before this transaction opens.
        return destino.transactionWithResult {
            // Si el destino ya tiene otra identidad con trabajo de visita en curso, se conserva
            // la suya y se avisa del conflicto.
            val dispositivoEnConflicto = dispositivo != null && !adoptarDispositivo(destino, dispositivo)

            var nCapturas = 0
            // Captures are imported before visits, so a take command that arrives in this same
            // package is already in the destination when a visit below looks it up.
            for (c in capturas) {
                val siYaHabia = destino.outboxQueries.uno(c.client_uuid).executeAsOneOrNull()
                // This is called for every capture, including ones the destination already had.
                // Only the count depends on the earlier lookup.
                destino.outboxQueries.importar(
                    client_uuid = c.client_uuid,
                    kind = c.kind,
                    org_id = c.org_id,
                    usuario_id = c.usuario_id,
                    captured_at = c.captured_at,
                    gps_fix_at = c.gps_fix_at,
                    schema_version = c.schema_version,
                    payload = c.payload,
                    resumen = c.resumen,
                    huerta_id = c.huerta_id,
                    intentos = c.intentos,
                    ultimo_error = c.ultimo_error,
                    ultimo_intento = c.ultimo_intento,
                    intentos_error_interno = c.intentos_error_interno,
                )
                // Solo cuentan las capturas que el destino no tenía.
                if (siYaHabia == null) nCapturas++
            }

            var nRevisar = 0
            for (p in revisar) {
                val siYaHabia = destino.porRevisarQueries.uno(p.client_uuid).executeAsOneOrNull()
                // Rows the destination already has are skipped and never overwritten.
                if (siYaHabia != null) continue
                destino.porRevisarQueries.importar(
                    client_uuid = p.client_uuid,
                    kind = p.kind,
                    org_id = p.org_id,
                    usuario_id = p.usuario_id,
                    captured_at = p.captured_at,
                    gps_fix_at = p.gps_fix_at,
                    schema_version = p.schema_version,
                    payload = p.payload,
                    resumen = p.resumen,
                    huerta_id = p.huerta_id,
                    motivo = p.motivo,
                    respuesta_servidor = p.respuesta_servidor,
                    rechazado_en = p.rechazado_en,
                    archivado_en = p.archivado_en,
                )
                nRevisar++
            }

            var nVisitas = 0
            for (v in visitas) {
                val siYaHabia = destino.visitaQueries.una(v.visita_id).executeAsOneOrNull()
                if (siYaHabia != null) continue
                // La secuencia de la toma sale del comando de toma ya presente en el destino.
                val comandoToma = destino.outboxQueries.uno(v.comando_toma_uuid).executeAsOneOrNull()
                // This is null when the take command is not in the destination or has no sequence,
                // and the visit is then imported without one.
                val tomaNueva = comandoToma?.secuencia

                destino.visitaQueries.importar(
                    visita_id = v.visita_id,
                    org_id = v.org_id,
                    huerta_id = v.huerta_id,
                    usuario_id = v.usuario_id,
                    tipo = v.tipo,
                    origen = v.origen,
                    borrador = v.borrador,
                    evidencias = v.evidencias,
                    estado = v.estado,
                    version = v.version,
                    version_encolada = v.version_encolada,
                    ultimo_borrador_uuid = v.ultimo_borrador_uuid,
                    comando_toma_uuid = v.comando_toma_uuid,
                    borrador_semilla = v.borrador_semilla,
                    toma_conciliada = v.toma_conciliada,
                    geo = v.geo,
                    creada_en = v.creada_en,
                    actualizada_en = v.actualizada_en,
                    cerrada_en = v.cerrada_en,
                    comando_cierre_uuid = v.comando_cierre_uuid,
                    secuencia_toma = tomaNueva,
                )
                nVisitas++
            }

            var nFotos = 0
            var nApartadas = 0
            for (f in fotos) {
                val siYaHabia = destino.fotoQueries.una(f.foto_id).executeAsOneOrNull()
                if (siYaHabia != null) continue

                // Una foto cuyo archivo no está listo en el destino se aparta, guardando el estado
                // que traía como estado previo. Las quitadas y las ya apartadas conservan lo suyo.
                val conservaSuEstado =
                    f.estado == ESTADO_QUITADA || archivoListo(f.archivo) || f.estado == ESTADO_APARTADA
                // A photo keeps its own state and previous state when it was quitada, was already
                // apartada, or has its file ready. Otherwise it enters as apartada with the state
                // it brought as its previous one: a photo in state X with no ready file is stored
                // as apartada, previous X.
                val estadoImportado = if (conservaSuEstado) f.estado else ESTADO_APARTADA
                val estadoPrevioImportado = if (conservaSuEstado) f.estado_previo else f.estado

                destino.fotoQueries.importar(
                    foto_id = f.foto_id,
                    org_id = f.org_id,
                    visita_id = f.visita_id,
                    hallazgo_uuid = f.hallazgo_uuid,
                    usuario_id = f.usuario_id,
                    ruta = f.ruta,
                    archivo = f.archivo,
                    mime = f.mime,
                    bytes =
                        f.bytes,
                    sha256 = f.sha256,
                    descripcion = f.descripcion,
                    etiqueta = f.etiqueta,
                    nota_propia = f.nota_propia,
                    sha256_servidor = f.sha256_servidor,
                    huella_rechazada = f.huella_rechazada,
                    ancho = f.ancho,
                    alto = f.alto,
                    estado = estadoImportado,
                    intentos = f.intentos,
                    ultimo_error = f.ultimo_error,
                    ultimo_intento = f.ultimo_intento,
                    creada_en = f.creada_en,
                    origen = f.origen,
                    estado_previo = estadoPrevioImportado,
                )
                // Solo cuenta lo que realmente entró.
                if (destino.fotoQueries.una(f.foto_id).executeAsOneOrNull() != null) {
                    // Photos stored as apartada count only in fotosApartadas and never in fotos.
                    if (estadoImportado == ESTADO_APARTADA) nApartadas++ else nFotos++
                }
            }

            Resumen(nCapturas, nRevisar, nVisitas, nFotos, nApartadas, dispositivoEnConflicto)
        }
    }

    /**
     * **Adopta la identidad de dispositivo del paquete**, y dice si lo consiguió.
     *
     * Se adopta si el destino no tenía identidad, si ya era la misma, o si el destino no tiene
     * visitas capturando ni comandos de visita sin subir. Debe correr dentro de la transacción.
     */
    private fun adoptarDispositivo(
        destino: BaseCampo,
        original: String,
    ): Boolean {
        val propio = destino.estadoSyncQueries.leer(CLAVE_DISPOSITIVO).executeAsOneOrNull()

        // A null own identity never matches a package identity. It skips the check below, and the
        // package identity is written.
        if (propio == original) return true

        // Con trabajo de visita en curso bajo su propia identidad, el destino no la cambia.
        if (propio != null &&
            (
                destino.visitaQueries.todas().executeAsList().any { it.estado == ESTADO_CAPTURANDO } ||
                    destino.outboxQueries.sinSubirTodos().executeAsList().any { it.kind in KINDS_DE_VISITA }
            )
        ) {
            return false
        }

        destino.estadoSyncQueries.escribir(CLAVE_DISPOSITIVO, original)
        return true
    }

    /**
     * **Restaura las fotos apartadas cuyo archivo ya existe.**
     *
     * Devuelve cuántas filas se restauraron.
     */
    fun restaurarConArchivo(
        base: BaseCampo,
        existe: (archivo: String) -> Boolean,
    ): Int =
        base.transactionWithResult {
            // Several apartada rows can share one file. distinct restores each file once, and the
            // sum adds the row count each call reports.
            base.fotoQueries.archivosApartados().executeAsList()
                .filter { existe(it) }.distinct()
                .sumOf { base.fotoQueries.restaurarApartada(it).value.toInt() }
        }

    /** Lo que el paquete trajo. */
    data class Resumen(
        val capturas: Int,
        val porRevisar: Int,
        val visitas: Int,
        val fotos: Int,
        val fotosApartadas: Int,
        /**
         * Si el destino ya tenía otra identidad de dispositivo y no adoptó la del paquete.
         * Los datos se importan igual.
         */
        val dispositivoEnConflicto: Boolean = false,
    ) {
        /**
         * Apartada photos and the conflict flag are left out: 2 captures, 1 to review, 0 visits, 3
         * photos and 4 apartadas give a total of 6.
         */
        val total get() = capturas + porRevisar + visitas + fotos
    }

    private const val CLAVE_DISPOSITIVO = "device_id"
}
