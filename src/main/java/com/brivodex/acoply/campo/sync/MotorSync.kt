package com.brivodex.acoply.campo.sync

import com.brivodex.acoply.campo.ErrorDelServidor
import com.brivodex.acoply.campo.ErrorTransitorio
import com.brivodex.acoply.campo.NoAutorizado
import com.brivodex.acoply.campo.SesionCambiada
import com.brivodex.acoply.campo.SesionVencida
import com.brivodex.acoply.campo.SinSesion
import com.brivodex.acoply.campo.contrato.ContratoSync
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Outbox
import com.brivodex.acoply.campo.dominio.refrescarTareaTrasEstadoCambio
import com.brivodex.acoply.campo.dominio.visita.ConciliadorVisitas
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.Reloj
import com.brivodex.acoply.campo.util.iso
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * El motor de sync: sube la cola de salida lote a lote y baja el pull página a
 * página. Una sola corrida a la vez, con un candado que hace esperar a la
 * segunda.
 *
 * Un lote que el servidor rechaza entero se parte por la mitad hasta aislar a
 * los culpables, con un tope de llamadas por corrida ([maxLlamadasAlAislar]).
 */
class MotorSync(
    private val base: BaseCampo,
    private val servidor: ServidorSync,
    private val sesion: GestorSesion,
    private val reloj: Reloj,
    private val dispositivo: () -> Dispositivo,
    private val tamLote: Int = 50,
    private val limitePull: Int = 500,
    // Tope del bucle de paginado de [bajar].
    private val maxPaginas: Int = 200,
    // Cuántas veces un comando puede volver por `error_interno` antes de ir a revisión.
    private val maxIntentosErrorInterno: Int = 5,
    // Tope de llamadas por corrida para aislar culpables de un lote rechazado.
    private val maxLlamadasAlAislar: Int = 16,
    // Los acuses ya subidos se purgan pasada esta ventana.
    private val retencionAcuses: Duration = 14.days,
    private val conciliador: ConciliadorVisitas = ConciliadorVisitas(base, GeneradorUuidV7({ reloj.ahora().toEpochMilliseconds() }), reloj),
) {
    init {
        require(tamLote in 1..100)
        require(limitePull in 1..1000)
        // The default cap of 16 covers the largest allowed batch: llamadasParaUnCulpable(100) is
        // 16. A smaller cap could run out before a single culprit in a full batch is isolated.
        require(maxLlamadasAlAislar >= llamadasParaUnCulpable(tamLote)) {
            "maxLlamadasAlAislar=$maxLlamadasAlAislar no alcanza para aislar un culpable en un lote de $tamLote " +
                "(${llamadasParaUnCulpable(tamLote)})"
        }
    }

    // Una corrida a la vez: la segunda espera a la primera.
    private val candado = Mutex()
    private val borrado = BorradoRemoto(base, reloj)

    private val _estado = MutableStateFlow(
        EstadoMotor(
            // El último OK sobrevive al proceso: se lee del disco.
            ultimoOkEn = base.estadoSyncQueries.leer(CLAVE_ULTIMO_OK).executeAsOneOrNull(),
        ),
    )

    val estado: StateFlow<EstadoMotor> = _estado.asStateFlow()

    /**
     * Una ronda completa: subir la cola, bajar el pull y, si la bajada reencoló
     * comandos, volver a subir. Los fallos conocidos salen en el [ResumenSync].
     */
    suspend fun sincronizar(): ResumenSync = candado.withLock {
        _estado.update { it.copy(enCurso = true) }
        val cuenta = Cuenta()
        val fallo: FalloSync? = try {
            // Si la subida rebota, la bajada corre igual; el naufragio de la
            // subida se informa después.
            var naufragio: Exception? = null
            // Only network, server and partial-upload failures let the download run. Session and
            // auth errors skip it and are reported below.
            try {
                subir(cuenta)
            } catch (e: ErrorTransitorio) {
                naufragio = e
            } catch (e: ErrorDelServidor) {
                naufragio = e
            } catch (e: SubidaAMedias) {
                naufragio = e
            }
            bajar(cuenta)
            // The second upload sends commands that the download put back in the queue, and only
            // when the first upload had no failure.
            if (naufragio == null && cuenta.reencoladas > 0) subir(cuenta)
            if (naufragio != null) throw naufragio
            // El OK se marca solo cuando subida y bajada terminaron bien.
            cuenta.finDeRonda?.let { base.estadoSyncQueries.escribir(CLAVE_ULTIMO_OK, it) }
            null
        } catch (e: SinSesion) {
            FalloSync.SinSesion
        } catch (e: SesionVencida) {
            FalloSync.SesionVencida(e.usuarioId)
        } catch (e: SesionCambiada) {
            FalloSync.CambioDeCuenta
        } catch (e: SubidaAMedias) {
            FalloSync.SubidaIncompleta(e.lotes)
        } catch (e: ErrorTransitorio) {
            FalloSync.SinRed(e.message ?: "sin red")
        } catch (e: NoAutorizado) {
            // El reintento con token fresco también volvió como 401.
            FalloSync.Servidor(estado = 401, mensaje = e.message ?: "401")
        } catch (e: ErrorDelServidor) {
            // Only answers from PostgREST expose their body in the result.
            if (e.dePostgrest) {
                FalloSync.Servidor(estado = e.estado, mensaje = e.cuerpo)
            } else {
                // Una respuesta que no viene del servidor de datos no se muestra como si lo fuera.
                FalloSync.RespuestaAjena(estado = e.estado)
            }
        } catch (e: Throwable) {
            // Cancellation or any other failure leaves the round without a summary; the state
            // stops showing it as running.
            _estado.update { it.copy(enCurso = false) }
            throw e
        }
        val resumen = cuenta.resumen(fallo)
        _estado.update {
            EstadoMotor(
                false,
                resumen,
                if (fallo == null) cuenta.finDeRonda ?: it.ultimoOkEn else it.ultimoOkEn,
            )
        }
        resumen
    }

    /**
     * Con el candado tomado, vacía el conjunto de trabajo y las claves del motor
     * en una transacción, y vuelve el estado al de un proceso recién abierto.
     */
    suspend fun olvidarConjunto() {
        candado.withLock {
            base.transaction {
                base.conjuntoTrabajoQueries.vaciar()
                base.estadoSyncQueries.borrar(CLAVE_CURSOR)
                base.estadoSyncQueries.borrar(CLAVE_DUENO)
                base.estadoSyncQueries.borrar(CLAVE_ULTIMO_OK)
            }
            _estado.value = EstadoMotor()
        }
    }

    // ---- subir ---------------------------------------------------------------

    private suspend fun subir(c: Cuenta) {
        val usuario = sesion.estado.value.usuarioId ?: throw SinSesion()
        // Las llaves de los comandos ya parados en esta corrida: lo que depende de
        // ellos no se manda.
        val detenidas = mutableSetOf<String>()
        val entregadas = CapturasNoEntregadas(base, reloj)
        val bloqueos = DependenciasDePorRevisar.bloqueos(base.porRevisarQueries.deUsuario(usuario).executeAsList()) { id ->
            base.visitaQueries.una(id).executeAsOneOrNull()?.comando_toma_uuid
        }
        // Se concilia siempre, también con la cola vacía.
        conciliador.conciliar()
        var pasada = 0L
        while (true) {
            entregadas.recogerTardios(usuario)
            var lote = base.outboxQueries
                .lotePorPasada(usuario, pasada, c.orgsEnSoloLectura.toList(), tamLote.toLong())
                .executeAsList()
            if (lote.isEmpty()) break
            val sinConciliar = base.visitaQueries.sinConciliarDeUsuario(usuario).executeAsList()
            val gobierna = sinConciliar.associate { it.comando_toma_uuid to it.visita_id }
            // El lote se corta en la primera toma sin conciliar que tenga detrás una
            // captura de su misma visita.
            val recortarEn = lote.indexOfFirst { captura ->
                val visita = gobierna[captura.client_uuid] ?: return@indexOfFirst false
                lote.any { otra -> otra.secuencia > captura.secuencia && visitaDeCaptura(otra) == visita }
            }
            if (recortarEn >= 0) lote = lote.subList(0, recortarEn + 1)
            // Moving pasada to the last sequence handled is what lets the loop end while some rows
            // stay in the queue as waiting or retried.
            pasada = lote.last().secuencia
            val tomaDeLaVisita = sinConciliar.associate {
                // A take with no sequence uses Long.MIN_VALUE, so every other capture of that
                // visit counts as later than it and waits.
                it.visita_id to (it.comando_toma_uuid to (it.secuencia_toma ?: Long.MIN_VALUE))
            }
            // La espera se decide y se anota antes de tocar la red.
            val esperas = LinkedHashMap<Outbox, String?>()
            for (fila in lote) {
                val motivo = motivoDeEspera(fila, detenidas, bloqueos, tomaDeLaVisita)
                // Waiting for the take does not detain the key, so commands that share the key but
                // are not later captures of that visit can still go.
                if (motivo != null && motivo != ESPERA_TOMA) llaveDe(fila)?.let { detenidas.add(it) }
                esperas[fila] = motivo
            }
            val aMandar = lote.filter { esperas[it] == null }
            val pendientes = lote.filter { esperas[it] != null }
            if (pendientes.isNotEmpty()) {
                val ahora = iso(reloj.ahora())
                base.transaction {
                    for (captura in pendientes) base.outboxQueries.anotarEspera(esperas[captura], ahora, captura.client_uuid)
                }
                c.enEspera += pendientes.size
            }
            if (aMandar.isNotEmpty()) {
                mandar(usuario, aMandar, detenidas, c)
                // Si se mandó una toma sin conciliar, se concilia enseguida.
                if (aMandar.any { it.client_uuid in gobierna }) {
                    conciliador.conciliar()
                }
            }
        }
        // Acknowledgements are kept for retencionAcuses, 14 days by default, and only older ones
        // are purged.
        base.outboxQueries.purgarSubidosAntesDe(iso(reloj.ahora().minus(retencionAcuses)))
        if (c.loteSinTerminar > 0) throw SubidaAMedias(c.loteSinTerminar)
    }

    /**
     * Manda un lote partiéndolo si hace falta, y aísla a los culpables que se
     * encontraron aunque la partición no haya terminado.
     */
    private suspend fun mandar(
        usuario: String,
        aMandar: List<Outbox>,
        detenidas: MutableSet<String>,
        c: Cuenta,
    ) {
        val par = Particion()
        val error: Exception? = try {
            partir(usuario, aMandar, detenidas, c, par)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e
        }
        // Culprits are moved to review even when the partition ended with an exception.
        par.culpables.forEach { (fila, respuesta) -> aislarCulpable(fila, respuesta, c) }
        if (error is TopeAlAislar) {
            // Se acabaron las llamadas: lo que no subió y no es culpable queda
            // detenido para el resto de la corrida.
            for (fila in aMandar) {
                // The row is read again because aplicarResultados may already have marked it
                // uploaded during the partition.
                val suya = base.outboxQueries.uno(fila.client_uuid).executeAsOneOrNull()
                if (suya?.subido_en != null) continue
                if (par.culpables.any { it.first.client_uuid == fila.client_uuid }) continue
                llaveDe(fila)?.let { detenidas.add(it) }
            }
            // The rest of the queue is still drained in this run. subir then throws SubidaAMedias
            // with this count.
            c.loteSinTerminar += 1
            return
        } else if (error != null) throw error
    }

    private suspend fun partir(usuario: String, aMandar: List<Outbox>, detenidas: MutableSet<String>, c: Cuenta, par: Particion) {
        val respuesta = try {
            conToken(usuario) { token -> servidor.push(token, dispositivo(), aMandar.map { aComando(it) }) }
        } catch (error: ErrorDelServidor) {
            // If the previous push in this partition went through, the server is known to answer,
            // so no empty test push is needed. The flag is cleared so that only one failure can
            // rely on it.
            val llamadaProbada = par.ultimaPaso
            par.ultimaPaso = false
            // Estos errores no se arreglan partiendo el lote.
            if (error.pista == DISPOSITIVO_INVALIDO || error.pista == LOTE_INVALIDO) throw error
            val tope = error.pista == LOTE_DEMASIADO_GRANDE
            if (aMandar.size == 1) {
                // A single command that is still too big cannot be split any further, so the error
                // ends the upload.
                if (tope) throw error
                // A lone command is blamed only after a test push has shown that the call itself
                // works. If the test push fails, its error leaves partir and no culprit is
                // recorded.
                if (!llamadaProbada) testigo(usuario, c, par)
                par.culpables.add(aMandar.single() to error)
                // With no dependency key, the culprit is already recorded and nothing else is
                // detained.
                detenidas.add(llaveDe(aMandar.single()) ?: return)
                return
            }
            // A "too big" answer already says the batch is at fault, so it is split without a test
            // push.
            if (!tope && !llamadaProbada) testigo(usuario, c, par)
            val inicio = aMandar.subList(0, aMandar.size / 2)
            val fin = aMandar.subList(aMandar.size / 2, aMandar.size)
            for (mitad in listOf(inicio, fin)) {
                // A culprit found in the first half may have detained keys that the second half
                // shares. Those commands are marked as waiting instead of being sent.
                val (libres, paradas) = mitad.partition { llaveDe(it)?.let(detenidas::contains) != true }
                paradas.ifEmpty { null }?.let { quedan ->
                    val ahora = iso(reloj.ahora())
                    base.transaction {
                        for (captura in quedan) base.outboxQueries.anotarEspera(ESPERA, ahora, captura.client_uuid)
                    }
                    c.enEspera += quedan.size
                }
                if (libres.isNotEmpty()) {
                    // The call is counted before recursing. Once the cap is reached, TopeAlAislar
                    // stops the whole partition, and mandar still handles the culprits found so
                    // far.
                    gastarLlamadaAlAislar(c)
                    partir(usuario, libres, detenidas, c, par)
                }
            }
            return
        }
        par.ultimaPaso = true
        aplicarResultados(aMandar, respuesta, detenidas, c)
    }

    /**
     * Manda un push vacío: si pasa, el fallo anterior fue del lote y no de la
     * llamada.
     */
    private suspend fun testigo(usuario: String, c: Cuenta, par: Particion) {
        gastarLlamadaAlAislar(c)
        conToken(usuario) { token -> servidor.push(token, dispositivo(), emptyList()) }
        par.ultimaPaso = true
    }

    private fun gastarLlamadaAlAislar(c: Cuenta) {
        // The counter lives in Cuenta, so the cap covers the whole run, both calls to subir
        // included, and not a single batch.
        if (c.llamadasAlAislar >= maxLlamadasAlAislar) throw TopeAlAislar()
        c.llamadasAlAislar += 1
    }

    /** Lleva el comando culpable de la cola a la bandeja de revisión. */
    private fun aislarCulpable(fila: Outbox, e: ErrorDelServidor, c: Cuenta) {
        val moment = iso(reloj.ahora())
        val payload = buildJsonObject {
            put("http", e.estado)
            e.pista?.let { put("pista", it) }
            e.codigoPostgrest?.let { put("code", it) }
        }
        base.transaction {
            base.porRevisarQueries.moverDesdeOutbox(MOTIVO_LLAMADA_RECHAZADA, payload.toString(), moment, fila.client_uuid)
            base.outboxQueries.quitar(fila.client_uuid)
            // A completion or release that is rejected reopens the visit locally.
            if (fila.kind == "visita.completar" || fila.kind == "visita.soltar") {
                base.visitaQueries.reabrirTrasRechazo(moment, fila.client_uuid)
            }
        }
        c.rechazados += 1
    }

    private fun aplicarResultados(aMandar: List<Outbox>, push: RespuestaPush, detenidas: MutableSet<String>, c: Cuenta) {
        val resultados = resultadosPorComando(aMandar.map { aComando(it) }, push.results)
        val moment = iso(reloj.ahora())
        base.transaction {
                for (fila in aMandar) {
                    val r = resultados[fila.client_uuid]
                    val llave = llaveDe(fila)
                    // Lo que depende de un comando detenido queda en espera, salvo
                    // que el servidor ya lo haya aplicado.
                    if (llave != null && llave in detenidas && r?.status != "applied" && r?.status != "duplicate") {
                        base.outboxQueries.anotarEspera(ESPERA, moment, fila.client_uuid)
                        c.enEspera += 1
                        continue
                    }
                    when (r?.status) {
                        "applied" -> {
                            base.outboxQueries.marcarSubido(moment, r.status, r.server?.toString(), fila.client_uuid)
                            c.aplicados += 1
                        }
                        "duplicate" -> {
                            base.outboxQueries.marcarSubido(moment, r.status, r.server?.toString(), fila.client_uuid)
                            c.duplicados += 1
                        }
                        "rejected" -> {
                            // Un `error_interno` del servidor deja el comando en la cola
                            // hasta agotar los intentos.
                            val errorInternoConIntentos = r.reason == "error_interno" &&
                                fila.intentos_error_interno + 1 < maxIntentosErrorInterno
                            // The command stays in the queue without being detained. Its org is
                            // added to the set that lotePorPasada excludes for the rest of the
                            // run.
                            if (r.reason == "org_solo_lectura") {
                                base.outboxQueries.anotarIntento(
                                    ContratoSync.Motivos.textoPorOmision("org_solo_lectura"),
                                    moment,
                                    fila.client_uuid,
                                )
                                c.enSoloLectura += 1
                                c.orgsEnSoloLectura += fila.org_id
                            } else if (errorInternoConIntentos) {
                                base.outboxQueries.anotarErrorInterno("error_interno", moment, fila.client_uuid)
                                c.sinRespuesta += 1
                                llave?.let { detenidas.add(it) }
                            } else {
                                base.porRevisarQueries.moverDesdeOutbox(r.reason, r.server?.toString(), moment, fila.client_uuid)
                                base.outboxQueries.quitar(fila.client_uuid)
                                if (fila.kind == "visita.completar" || fila.kind == "visita.soltar") {
                                    base.visitaQueries.reabrirTrasRechazo(moment, fila.client_uuid)
                                }
                                if (fila.kind == "tarea.estado" && r.reason == "estado_cambio") {
                                    // El rechazo trae la tarea del servidor: se refresca con ella.
                                    r.server?.let { base.refrescarTareaTrasEstadoCambio(it) }
                                }
                                // A rejected visit create or take, or a task state change other
                                // than estado_cambio, stops later commands with the same key.
                                if (esBloqueante(fila.kind, r.reason) && llave != null) detenidas.add(llave)
                                c.rechazados += 1
                            }
                        }
                        else -> {
                            // A missing or unknown status leaves the command in the queue and
                            // detains its key, so its dependents do not get ahead of it.
                            base.outboxQueries.anotarIntento(
                                "el servidor no contest\u00f3 por este comando (${r?.status})",
                                moment,
                                fila.client_uuid,
                            )
                            c.sinRespuesta += 1
                            llave?.let { detenidas.add(it) }
                        }
                    }
                }
            }
    }

    /**
     * El `visit_id` de un borrador, un cierre o una soltada de visita; `null`
     * para los demás comandos.
     */
    private fun visitaDeCaptura(f: Outbox): String? = when (f.kind) {
        "visita.borrador", "visita.completar", "visita.soltar" ->
            (runCatching { jsonCampo.parseToJsonElement(f.payload) as? JsonObject }.getOrNull()
                ?.get("visit_id") as? JsonPrimitive)?.contentOrNull
        else -> null
    }

    private fun aComando(f: Outbox) = Comando(
        f.client_uuid,
        f.kind,
        f.org_id,
        f.captured_at,
        f.gps_fix_at,
        f.schema_version.toInt(),
        jsonCampo.parseToJsonElement(f.payload).jsonObject,
    )

    /** La llave de dependencia del comando, leída del payload guardado en la cola. */
    private fun llaveDe(f: Outbox): String? {
        // An unreadable payload is treated as null. visita.crear still gets its key, and the other
        // kinds get none.
        val payload = runCatching { jsonCampo.parseToJsonElement(f.payload) as? JsonObject }.getOrNull()
        return llaveDeDependencia(f.kind, f.client_uuid, payload)
    }

    /** Por qué esta captura todavía no puede subir, o `null` si puede. */
    private fun motivoDeEspera(
        f: Outbox,
        detenidas: Set<String>,
        bloqueos: Map<String, List<DependenciasDePorRevisar.Bloqueo>>,
        tomasSinCombinar: Map<String, Pair<String, Long>>,
    ): String? {
        val llave = llaveDe(f)
        if (llave != null && llave in detenidas) return ESPERA
        // Una captura posterior a la toma sin combinar de su visita espera a esa toma.
        val visita = visitaDeCaptura(f)
        if (visita != null) {
            val tomaPendiente = tomasSinCombinar[visita]
            if (tomaPendiente != null && tomaPendiente.first != f.client_uuid && f.secuencia > tomaPendiente.second) {
                return ESPERA_TOMA
            }
        }
        return DependenciasDePorRevisar.bloqueoDe(f.kind, f.client_uuid, f.payload, f.secuencia, bloqueos)
            ?.let(DependenciasDePorRevisar::textoDeEspera)
    }

    // ---- bajar ---------------------------------------------------------------

    private suspend fun bajar(c: Cuenta) {
        val duenoPedido = sesion.estado.value.usuarioId ?: throw SinSesion()
        // Un cursor guardado para otro usuario no sirve: se vacía el conjunto y
        // se empieza de cero.
        if (base.estadoSyncQueries.leer(CLAVE_DUENO).executeAsOneOrNull() != duenoPedido) {
            base.transaction {
                base.conjuntoTrabajoQueries.vaciar()
                base.estadoSyncQueries.borrar(CLAVE_CURSOR)
                base.estadoSyncQueries.escribir(CLAVE_DUENO, duenoPedido)
            }
        }
        // A cursor that cannot be parsed is treated like the first pull.
        var cursor: JsonElement = base.estadoSyncQueries.leer(CLAVE_CURSOR).executeAsOneOrNull()
            ?.let { runCatching { jsonCampo.parseToJsonElement(it) }.getOrNull() }
            ?: JsonNull // el primer pull
        // Starting without a cursor already is a full download, so the extra full download below
        // is not needed.
        var yaReinicio = cursor is JsonNull
        var hayAltas = false
        var cursorOlvidado = false
        var paginas = 0
        while (paginas < maxPaginas) {
            val pagina = try {
                conToken(duenoPedido) { token -> servidor.pull(token, cursor, limitePull) }
            } catch (error: ErrorDelServidor) {
                // Un cursor que el servidor declara inválido se olvida una vez y se
                // baja desde cero.
                if (error.pista != CURSOR_INVALIDO || cursorOlvidado || cursor is JsonNull) throw error
                base.estadoSyncQueries.borrar(CLAVE_CURSOR)
                cursor = JsonNull
                yaReinicio = true
                cursorOlvidado = true
                // The retry does not count against maxPaginas.
                continue
            }
            // Filas, lápidas y cursor de la página van en una sola transacción.
            val alcance = base.transactionWithResult {
                val cambio = aplicar(pagina, c, duenoPedido)
                base.estadoSyncQueries.escribir(CLAVE_CURSOR, pagina.cursor.toString())
                cambio
            }
            if (alcance != null) {
                c.bajas += alcance.bajas
                c.reencoladas += alcance.reencoladas
                if (alcance.altas.isNotEmpty()) hayAltas = true
            }
            paginas += 1
            c.paginas += 1
            cursor = pagina.cursor
            if (!pagina.hasMore) {
                // The server's time is preferred. The local clock is used only when the page has
                // none.
                c.finDeRonda = pagina.serverTime ?: iso(reloj.ahora())
                // Si el alcance ganó huertas, se vuelve a bajar todo sin cursor.
                if (!yaReinicio && (hayAltas || borrado.faltanHuertasDelAlcance())) {
                    base.estadoSyncQueries.borrar(CLAVE_CURSOR)
                    cursor = JsonNull
                    yaReinicio = true
                    continue
                }
                return
            }
        }
    }

    /**
     * Aplica una página adentro de la transacción de [bajar]. Devuelve el cambio
     * de alcance si la página trajo filas de `alcance`.
     */
    private fun aplicar(p: RespuestaPull, c: Cuenta, dueno: String): BorradoRemoto.CambioDeAlcance? {
        val qt = base.conjuntoTrabajoQueries
        val puestaAl = iso(reloj.ahora())
        val cambio = p.changes["alcance"]?.let { borrado.alRecibirAlcance(dueno, it) }
        for ((entidad, filas) in p.changes) {
            // Las entidades que llegan como instantánea se reemplazan enteras.
            if (entidad in ContratoSync.Entidades.INSTANTANEAS) qt.borrarEntidad(entidad)
            for (fila in filas) {
                val id = idDe(entidad, fila)
                qt.guardar(entidad, id, fila.texto("org_id"), huertaDe(entidad, fila, id), fila.toString(), puestaAl)
                c.filas += 1
            }
        }
        for ((entidad, ids) in p.tombstones) {
            for (elemento in ids) {
                // A tombstone id that is not a primitive is skipped.
                val id = (elemento as? JsonPrimitive)?.contentOrNull
                    ?: continue
                qt.borrar(entidad, id)
                c.lapidas += 1
            }
        }
        // Lo que queda fuera de las huertas del alcance se poda del conjunto.
        p.changes["alcance"]?.let { alcance ->
            val huertas = alcance.flatMap { fila ->
                ((fila["huertas"] as? JsonArray) ?: emptyList())
                    .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            }
            // Pruning runs after this page's rows are written.
            qt.podarFueraDeHuertas(huertas.toSet())
        }
        return cambio
    }

    /**
     * Corre [llamada] con el token vigente y, si vuelve como 401, pide un token
     * nuevo al [GestorSesion] y reintenta una sola vez.
     */
    private suspend fun <T> conToken(dueno: String, llamada: suspend (String) -> T): T {
        val token = sesion.tokenVigente(dueno)
        return try {
            llamada(token)
        } catch (e: NoAutorizado) {
            // The rejected token is handed back so the session can get a new one. A second 401 is
            // thrown to the caller.
            val nuevo = sesion.refrescarTrasRechazo(token, dueno)
            llamada(nuevo)
        }
    }

    private class Cuenta {
        var aplicados = 0
        var duplicados = 0
        var rechazados = 0
        var sinRespuesta = 0
        var paginas = 0
        var filas = 0
        var lapidas = 0
        // Comandos que la bajada del alcance volvió a encolar.
        var reencoladas = 0
        var finDeRonda: String? = null
        var llamadasAlAislar = 0
        var loteSinTerminar = 0
        var enSoloLectura = 0
        val orgsEnSoloLectura = LinkedHashSet<String>()
        var enEspera = 0
        val bajas = mutableListOf<BajaDeAlcance>()

        fun resumen(fallo: FalloSync?) = ResumenSync(
            aplicados, duplicados, rechazados, sinRespuesta, paginas, filas, lapidas, fallo, bajas.toList(), reencoladas,
            enSoloLectura,
            enEspera,
        )
    }

    /** Lo que [partir] va juntando mientras parte un lote. */
    private class Particion {
        var ultimaPaso = false
        val culpables = mutableListOf<Pair<Outbox, ErrorDelServidor>>()
    }

    private class TopeAlAislar : Exception("tope de llamadas para aislar")

    companion object {
        internal const val CLAVE_CURSOR = "cursor"

        // Para quién es el cursor.
        internal const val CLAVE_DUENO = "cursor_usuario"

        internal const val CLAVE_ULTIMO_OK = "ultimo_ok"

        internal const val ESPERA = "Espera a que suba lo que se captur\u00f3 antes de su visita o su tarea."
        internal const val ESPERA_TOMA = "Espera a que su visita se combine con lo que cambi\u00f3 la web."
        internal const val MOTIVO_LLAMADA_RECHAZADA = "llamada_rechazada"

        private const val LOTE_DEMASIADO_GRANDE = "lote_demasiado_grande"
        private const val LOTE_INVALIDO = "lote_invalido"
        private const val DISPOSITIVO_INVALIDO = "dispositivo_invalido"
        private const val CURSOR_INVALIDO = "cursor_invalido"

        /**
         * Cuántas veces hay que partir a la mitad un lote de [n] hasta quedar en
         * uno, a dos llamadas cada vez, más dos.
         */
        internal fun llamadasParaUnCulpable(n: Int): Int {
            var resto = n
            var mitades = 0
            while (resto > 1) {
                // Halving rounds up, following the larger half that partir makes from an odd list.
                // With n = 50 the sizes go 50, 25, 13, 7, 4, 2, 1: six halvings, so 6 × 2 + 2 = 14
                // calls. With n = 100 there are seven halvings, giving 16.
                resto = (resto + 1) / 2
                mitades++
            }
            return mitades * 2 + 2
        }

        internal fun esBloqueante(kind: String, motivo: String?): Boolean = when (kind) {
            "visita.crear", "visita.tomar" -> true
            "tarea.estado" -> motivo != "estado_cambio"
            else -> false
        }

        /**
         * visita.crear is keyed by its own uuid, and the later commands by visit_id. A create with
         * uuid X and a draft whose visit_id is X share "visita:X".
         */
        internal fun llaveDeDependencia(kind: String, clientUuid: String, payload: JsonObject?): String? {
            fun texto(campo: String): String? = (payload?.get(campo) as? JsonPrimitive)?.contentOrNull
            return when (kind) {
                "visita.crear" -> "visita:$clientUuid"
                "visita.borrador", "visita.completar", "visita.tomar", "visita.soltar", "lectura.registrar" ->
                    texto("visit_id")?.let { "visita:$it" }
                "tarea.estado" -> texto("task_id")?.let { "tarea:$it" }
                else -> null
            }
        }

        private fun JsonObject.texto(campo: String): String? = (this[campo] as? JsonPrimitive)?.contentOrNull

        /**
         * Los resultados por uuid de comando. Si la respuesta trae uno por
         * comando y ninguno contradice su posición, los que vienen sin uuid se
         * asignan por posición.
         */
        internal fun resultadosPorComando(
            comandos: List<Comando>,
            resultados: List<ResultadoComando>,
        ): Map<String, ResultadoComando> {
            val porUuid = LinkedHashMap<String, ResultadoComando>()
            for (r in resultados) {
                val uuid = r.clientUuid
                // If the same uuid appears more than once, the first result wins.
                if (uuid != null) porUuid.putIfAbsent(uuid, r)
            }
            // The position fallback is used only when the counts match and no explicit uuid
            // disagrees with its position. Commands [a, b, c] with results [a, null, c] give b the
            // second result. With results [b, null, c], the null result is dropped.
            if (resultados.size == comandos.size) {
                val desparejado = resultados.indices.any { i ->
                    val uuid = resultados[i].clientUuid
                    uuid != null && uuid != comandos[i].clientUuid
                }
                if (desparejado) return porUuid
                resultados.forEachIndexed { i, r ->
                    if (r.clientUuid == null) porUuid.putIfAbsent(comandos[i].clientUuid, r)
                }
            }
            return porUuid
        }

        /**
         * With no usable id field, the whole JSON text of the row is used as the id.
         */
        internal fun idDe(entidad: String, fila: JsonObject): String =
            fila.texto("id")
                ?: when (entidad) {
                    "alcance" -> fila.texto("org_id")
                    "tipos_labor" -> fila.texto("tipo")
                    else -> null
                }
                ?: fila.toString()

        internal fun huertaDe(entidad: String, fila: JsonObject, id: String): String? =
            if (entidad == "huertas") id else fila.texto("orchard_id")
    }
}
