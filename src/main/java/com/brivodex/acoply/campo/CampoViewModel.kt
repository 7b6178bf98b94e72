package com.brivodex.acoply.campo

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivodex.acoply.campo.datos.LoApartado
import com.brivodex.acoply.campo.dominio.AccionDeCampo
import com.brivodex.acoply.campo.dominio.AplicacionVista
import com.brivodex.acoply.campo.dominio.CapturaVista
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.dominio.IngredienteReferencia
import com.brivodex.acoply.campo.dominio.Insumo
import com.brivodex.acoply.campo.dominio.LmrReferencia
import com.brivodex.acoply.campo.dominio.Mercado
import com.brivodex.acoply.campo.dominio.NuevaAplicacion
import com.brivodex.acoply.campo.dominio.NuevaLabor
import com.brivodex.acoply.campo.dominio.OrgAlcance
import com.brivodex.acoply.campo.dominio.PermisoEnOrg
import com.brivodex.acoply.campo.dominio.ResultadoAplicacion
import com.brivodex.acoply.campo.dominio.ResultadoLabor
import com.brivodex.acoply.campo.dominio.TareaVista
import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import com.brivodex.acoply.campo.dominio.visita.TipoVisita
import com.brivodex.acoply.campo.dominio.visita.VisitaSinHuerta
import com.brivodex.acoply.campo.drenado.EstadoDrenado
import com.brivodex.acoply.campo.drenado.NavegadorDrenado
import com.brivodex.acoply.campo.fotos.GrupoHuerfanas
import com.brivodex.acoply.campo.fotos.VisitaEnCaptura
import com.brivodex.acoply.campo.fotos.textoHuerfanasParaSoporte
import com.brivodex.acoply.campo.fotos.textoResultadoHuerfanas
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sesion.EstadoSesion
import com.brivodex.acoply.campo.sso.ResultadoSso
import com.brivodex.acoply.campo.sync.BajaDeAlcance
import com.brivodex.acoply.campo.sync.CapturasNoEntregadas
import com.brivodex.acoply.campo.sync.FalloSync
import com.brivodex.acoply.campo.sync.ProgramadorSync
import com.brivodex.acoply.campo.sync.ResultadoReintento
import com.brivodex.acoply.campo.sync.ResumenSync
import com.brivodex.acoply.campo.ui.cuantasCapturas
import com.brivodex.acoply.campo.ui.cuantasFotos
import com.brivodex.acoply.campo.ui.textoNoEntregadasParaSoporte
import com.brivodex.acoply.campo.util.hoyEnMexico
import com.brivodex.acoply.campo.version.AvisoDeVersion
import com.brivodex.acoply.campo.version.PendientesDelTelefono
import com.brivodex.acoply.campo.version.PuertaDeActualizacion
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.jsonObject

/**
 * El estado de la pantalla: los datos los guarda la base local por el
 * Contenedor; aquí solo vive lo transitorio — qué pantalla se ve, si se
 * volvió del portal, qué aviso se muestra y el cierre de sesión que
 * espera confirmación.
 *
 * Con la base sin abrir (una llave ilegible) la pantalla solo ofrece
 * reintentar y avisar por soporte.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CampoViewModel(
    internal val app: Application,
    internal val c: Contenedor,
) : ViewModel() {

    // El navegador del drenado vive por encima de las recomposiciones y
    // de las rotaciones.
    private var navegadorDrenado: NavegadorDrenado? = null
    /**
     * This is derived from config at construction, before the base opens, so a build without the
     * key is flagged right away.
     */
    internal val _ui = MutableStateFlow(EstadoUi(faltaLlave = !c.config.tieneLlaveAnon))
    val ui: StateFlow<EstadoUi> = _ui.asStateFlow()

    // Un canal por el que el ViewModel habla con la pantalla (abrir una
    // liga, compartir, avisar algo breve).
    private val _eventos = Channel<Evento>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to a single collector, and it is consumed once. Events sent
     * with no collector wait in the buffer; past its capacity, send suspends the sender.
     */
    val eventos: Flow<Evento> = _eventos.receiveAsFlow()

    // Se completa cuando la base ya abrió. Las acciones que tocan la base
    // esperan a esto.
    private val preparado = CompletableDeferred<Unit>()

    /**
     * This is a snapshot, not a live query. It changes only when refrescarHuerfanas runs.
     */
    private val _huerfanas = MutableStateFlow<List<GrupoHuerfanas>>(emptyList())
    val huerfanas: StateFlow<List<GrupoHuerfanas>> = _huerfanas.asStateFlow()

    // El grupo al que se le pidió devolver su captura (el diálogo está
    // abierto); null si no se está pidiendo nada.
    private val _devolviendo = MutableStateFlow<CapturasNoEntregadas.Grupo?>(null)
    val devolviendo: StateFlow<CapturasNoEntregadas.Grupo?> = _devolviendo.asStateFlow()

    init {
        // Opening runs in the background so construction returns at once. Actions that need the
        // base wait on preparado.
        viewModelScope.launch { preparar() }
    }

    /**
     * Abre la base local en IO. Una llave ilegible o un fallo al abrir deja
     * la pantalla de bloqueo; si abre, arrancan los observadores.
     */
    private suspend fun preparar() {
        // abriendo stays true for the whole attempt, and both exits below reset it.
        _ui.update { it.copy(abriendo = true) }
        try {
            // Reading sesion and motor here, on IO and inside the try, means any failure while
            // obtaining them lands in the catches below. It does not surface later in a collector.
            withContext(Dispatchers.IO) {
                // Se validan las llaves antes de tocar la base.
                c.comprobarLlaves()
                c.sesion
                c.motor
            }
        } catch (ilegible: LlaveIlegible) {
            Log.e("AcoplyCampo", "Llave ilegible (${ilegible.que}): ${ilegible.detalle}")
            _ui.update {
                it.copy(
                    llaveIlegible = LlaveSinAbrir(ilegible.que, ilegible.detalle),
                    abriendo = false,
                )
            }
            // Returning here leaves preparado incomplete. entrar, regresoSso and sincronizar stay
            // suspended until a later attempt opens the base, or until the scope is cleared.
            return
        } catch (e: Exception) {
            // Solo viaja el nombre de la clase: el mensaje de un error de
            // base puede arrastrar tablas y valores.
            Log.e("AcoplyCampo", "No se pudo abrir la base local: ${e.javaClass.simpleName}")
            _ui.update {
                it.copy(
                    errorAlPreparar = "No se pudo abrir lo guardado en este teléfono. Cierra Acoply y ábrela de nuevo; " +
                        "si sigue igual, avisa a soporte. No borres la app ni sus datos: lo capturado sigue ahí.",
                    abriendo = false,
                )
            }
            return
        }
        // The deferred is completed before listo is set, so actions waiting on it resume as the
        // ready screen appears.
        preparado.complete(Unit)
        // llaveIlegible is cleared for the case where an earlier attempt failed and this retry
        // succeeded.
        _ui.update { it.copy(listo = true, llaveIlegible = null, abriendo = false) }

        viewModelScope.launch {
            // Lo que estaba apartado y el teléfono volvió a abrir se avisa
            // apenas abre la base.
            val recuperado = withContext(Dispatchers.IO) { avisoRecuperadoSeguro() }
            // A null result, or one that brought nothing back, produces no notice.
            if (recuperado != null && recuperado.algo) {
                // This is launched as a child so that a notice send cannot hold up the session
                // collection below. The send can suspend while the event buffer is full and
                // nothing is collecting it.
                launch {
                    aviso(textoRecuperado(recuperado))
                }
            }

            // distinctUntilChanged reloads orphan photos only when the user id itself changes,
            // including the first value. A session change for the same user does not reload.
            c.sesion.estado
                .map { it.usuarioId }
                .distinctUntilChanged()
                .collect(HuerfanasRefrescoCollector(this@CampoViewModel))
        }

        viewModelScope.launch {
            c.motor.estado.collect { estado ->
                _ui.update { it.copy(motor = estado) }
            }
        }

        viewModelScope.launch {
            // flatMapLatest cancels the previous user's query when the session changes. Pairing
            // the state with its count lets both land in one copy, so a new session is never shown
            // with the old user's total.
            c.sesion.estado
                .flatMapLatest { estado -> flow { CampoViewModelConteosPendientes(this@CampoViewModel)(this, estado) } }
                .collect(CampoViewModelUiCollector(this@CampoViewModel))
        }

        viewModelScope.launch {
            c.sesion.estado
                .flatMapLatest { estado ->
                    val usuarioId = estado.usuarioId
                    if (usuarioId == null) flowOf(0L) else c.repoVisitas.fotosPendientes(usuarioId)
                }
                .collect { total ->
                    _ui.update { it.copy(fotosPendientes = total) }
                }
        }
    }

    /** Los grupos de capturas no entregadas del usuario; sin usuario, fluye un vacío. */
    fun noEntregadas(): Flow<List<CapturasNoEntregadas.Grupo>> = deUsuario(emptyList()) { c.noEntregadas.gruposFlow(it, Dispatchers.IO) }

    /** Qué se apartaría junto con la captura, para mostrarlo antes. */
    suspend fun alcanceDeApartar(clientUuid: String): CapturasNoEntregadas.Alcance? {
        // A failed lookup is reported as null, the same as having no session.
        val usuarioId = _ui.value.sesion.usuarioId ?: return null
        return withContext(Dispatchers.IO) {
            runCatching {
                c.noEntregadas.alcance(usuarioId, clientUuid)
            }.getOrNull()
        }
    }

    /** Aparta una captura no entregada y todo lo que de ella depende. */
    fun apartar(clientUuid: String) {
        // Without a session the tap does nothing and shows no notice.
        val usuarioId = _ui.value.sesion.usuarioId ?: return
        viewModelScope.launch {
            val r =
                withContext(Dispatchers.IO) {
                    // Any failure is turned into NoSePuede, whose text says nothing changed.
                    runCatching { c.noEntregadas.apartar(usuarioId, clientUuid) }
                }.getOrElse {
                    CapturasNoEntregadas.Resultado.NoSePuede("No se pudo apartar; nada cambió. Inténtalo otra vez.")
                }
            val msg =
                when (r) {
                    is CapturasNoEntregadas.Resultado.Apartada ->
                        "Apartada con lo que dependía de ella (" +
                            "${cuantasCapturas(r.capturas)}, ${cuantasFotos(r.fotos)}" +
                            "). Está en «Capturas no entregadas»: nada se borró."
                    is CapturasNoEntregadas.Resultado.NoSePuede -> r.motivo
                }
            aviso(msg)
        }
    }

    /**
     * Comparte el .zip de lo no entregado. El archivo se arma fuera del hilo
     * de UI; fallar no borra nada: se avisa y se puede volver a tocar.
     */
    fun compartirNoEntregadas() {
        val usuarioId = _ui.value.sesion.usuarioId ?: return
        viewModelScope.launch {
            val zip =
                withContext(Dispatchers.IO) {
                    CompartirNoEntregadasZip(this@CampoViewModel, usuarioId)()
                }
            zip.onSuccess {
                _eventos.send(Evento.CompartirArchivo(it, "application/zip"))
            }
            zip.onFailure {
                aviso("No se pudo armar el archivo para compartir (${it.javaClass.simpleName}). Nada cambió.")
            }
        }
    }

    /**
     * Si no hay motivo para impedirlo, abre el diálogo de devolver
     * ([_devolviendo]); si lo hay, lo avisa.
     */
    fun pedirDevolver(grupo: CapturasNoEntregadas.Grupo) {
        val usuarioId = _ui.value.sesion.usuarioId ?: return
        viewModelScope.launch {
            val motivo = withContext(Dispatchers.IO) { motivoNoDevolver(this@CampoViewModel, usuarioId, grupo) }
            if (motivo == null) {
                // The dialog opens only after the check finds no reason against it.
                _devolviendo.value = grupo
            } else {
                aviso(motivo)
            }
        }
    }

    fun cancelarDevolver() {
        _devolviendo.value = null
    }

    /** Devuelve a «Por revisar» un grupo apartado. */
    fun devolverNoEntregada(grupo: String) {
        val usuarioId = _ui.value.sesion.usuarioId ?: return
        // Se cierra el diálogo antes del IO.
        _devolviendo.value = null
        viewModelScope.launch {
            val r =
                withContext(Dispatchers.IO) { runCatching { c.noEntregadas.devolver(usuarioId, grupo) } }
                    .getOrElse {
                        CapturasNoEntregadas.Resultado.NoSePuede("No se pudo devolver; nada cambió. Inténtalo otra vez.")
                    }
            aviso(
                when (r) {
                    is CapturasNoEntregadas.Resultado.Apartada ->
                        "De vuelta en «Por revisar»: toca «Reintentar» para mandarla. " +
                            "Lo que dependía de ella la espera en la cola."
                    is CapturasNoEntregadas.Resultado.NoSePuede -> r.motivo
                },
            )
        }
    }

    /** Comparte con soporte el resumen corto de lo no entregado. */
    fun avisarNoEntregadasASoporte() {
        val usuarioId = _ui.value.sesion.usuarioId ?: return
        viewModelScope.launch {
            val grupos = withContext(Dispatchers.IO) { c.noEntregadas.grupos(usuarioId) }
            // With no groups, nothing is shared.
            if (grupos.isEmpty()) return@launch
            _eventos.send(
                Evento.Compartir(
                    textoNoEntregadasParaSoporte(
                        grupos,
                        "0.2.0 (10)",
                        "Android ${Build.VERSION.RELEASE}, ${Build.MANUFACTURER} ${Build.MODEL}",
                    ),
                ),
            )
        }
    }

    /** Relee los grupos de fotos huérfanas del usuario. */
    fun refrescarHuerfanas() {
        viewModelScope.launch {
            // The session held in the UI state is filled by a separate collector, so on a user-id
            // change it may still be empty or hold the previous user. The session flow is read
            // directly.
            val usuarioId = c.sesion.estado.value.usuarioId
            val huerf =
                if (usuarioId == null) {
                    emptyList()
                } else {
                    withContext(Dispatchers.IO) { CampoViewModelGruposHuerfanas(this@CampoViewModel, usuarioId)(this) }
                }
            _huerfanas.value = huerf
        }
    }

    /** Las visitas en captura que podrían recibir una foto suelta. */
    suspend fun visitasEnCaptura(): List<VisitaEnCaptura> {
        val usuarioId = _ui.value.sesion.usuarioId ?: return emptyList()
        return withContext(Dispatchers.IO) {
            c.base.visitaQueries.enCaptura(usuarioId).executeAsList().map { v ->
                val tv = TipoVisita.entries.find { it.clave == v.tipo }
                val quien = tv?.etiqueta ?: v.tipo
                val donde = nombreDeHuerta(v.huerta_id) ?: "Huerta sin nombre"
                // Only the first ten characters of creada_en are kept; shorter values stay whole.
                VisitaEnCaptura(v.visita_id, "$donde · $quien · ${v.creada_en.take(10)}", v.org_id, v.huerta_id)
            }
        }
    }

    /** Pone un grupo de fotos huérfanas en una visita. */
    fun ponerHuerfanasEnVisita(
        grupo: GrupoHuerfanas,
        destino: String,
        confirmado: Boolean = false,
    ) {
        val usuarioId = _ui.value.sesion.usuarioId ?: return
        viewModelScope.launch {
            val resultados =
                withContext(Dispatchers.IO) {
                    ponerHuerfanasResultados(grupo, this@CampoViewModel, destino, usuarioId, confirmado)
                }
            // The list is refreshed before the notice, so it already shows the moved photos.
            refrescarHuerfanas()
            aviso(textoResultadoHuerfanas(resultados))
        }
    }

    /** Comparte con soporte el resumen corto de las fotos huérfanas. */
    fun avisarHuerfanasASoporte() {
        // This reads the last snapshot, and an empty one shares nothing.
        val grupos = _huerfanas.value
        if (grupos.isEmpty()) return
        viewModelScope.launch {
            _eventos.send(
                Evento.Compartir(
                    textoHuerfanasParaSoporte(
                        grupos,
                        "0.2.0 (10)",
                        "Android ${Build.VERSION.RELEASE}, ${Build.MANUFACTURER} ${Build.MODEL}",
                    ),
                ),
            )
        }
    }

    /** El nombre de una huerta por su id, leído del JSON guardado en el conjunto de trabajo. */
    internal fun nombreDeHuerta(id: String): String? {
        // A missing row, unreadable JSON, or a Huerta that cannot be built all give null.
        val row =
            c.base.conjuntoTrabajoQueries
                .una("huertas", id)
                .executeAsOneOrNull() ?: return null
        return runCatching {
            Huerta.desde(jsonCampo.parseToJsonElement(row.fila).jsonObject)?.nombre
        }.getOrNull()
    }

    /** Reintenta abrir la base local si no está lista ni abriéndose. */
    fun reintentarAbrir() {
        // This guard keeps two preparar runs from overlapping. It also skips the retry once the
        // base is open, since preparado can only be completed once.
        if (_ui.value.listo || _ui.value.abriendo) return
        viewModelScope.launch { preparar() }
    }

    /**
     * Comparte con soporte un diagnóstico: tamaño de la base local, fotos
     * guardadas, versión y modelo.
     */
    fun avisarASoporte() {
        // The diagnostic is only offered while the unreadable-key screen is showing.
        val llave = _ui.value.llaveIlegible ?: return
        viewModelScope.launch {
            val (octetos, fotos) = withContext(Dispatchers.IO) { AvisarASoporteTamano(this@CampoViewModel)() }
            _eventos.send(
                Evento.Compartir(
                    "Acoply campo 0.2.0 (10), " +
                        "Android ${Build.VERSION.RELEASE}, ${Build.MANUFACTURER} ${Build.MODEL}.\n" +
                        "No se puede abrir lo guardado en el teléfono: llave de ${llave.que} " +
                        "ilegible (${llave.detalle}).\n" +
                        "Base local: ${octetos / 1024} KB; fotos guardadas: $fotos " +
                        "(apartadas sin visita: ${c.fotosApartadasSinVisita()}). " +
                        "No borré la app ni sus datos.",
                ),
            )
        }
    }

    /** Aparta todo lo guardado y reinicia; si falla, lo dice en la pantalla. */
    fun empezarDeNuevo() {
        viewModelScope.launch {
            // A failure is shown as a screen error, not a passing notice, and the app does not
            // restart.
            val ok = withContext(Dispatchers.IO) { empezarDeNuevoOk(this@CampoViewModel) }
            ok.onSuccess {
                _eventos.send(Evento.Reiniciar)
            }
            ok.onFailure { e ->
                _ui.update { it.copy(errorAlPreparar = textoApartadoFallido(e)) }
            }
        }
    }

    /** Un flujo por usuario de la sesión; sin usuario, emite [vacio]. */
    private fun <T> deUsuario(
        vacio: T,
        consulta: (String) -> Flow<T>,
    ): Flow<T> =
        c.sesion.estado
            .map { it.usuarioId }
            .flatMapLatest { usuarioId -> if (usuarioId == null) flowOf(vacio) else consulta(usuarioId) }

    fun huertas(): Flow<List<Huerta>> = c.repositorio.huertas()

    fun alcance(): Flow<List<OrgAlcance>> = c.repositorio.alcance()

    fun huerta(id: String): Flow<Huerta?> = c.repositorio.huerta(id)

    fun tiposDeLabor(): Flow<List<String>> = c.repositorio.tiposDeLabor()

    fun capturasDeHuerta(id: String): Flow<List<CapturaVista>> = deUsuario(emptyList()) { c.repositorio.capturasDeHuerta(it, id) }

    fun listaPendientes(): Flow<List<CapturaVista>> = deUsuario(emptyList()) { c.repositorio.listaPendientes(it) }

    fun listaPorRevisar(): Flow<List<CapturaVista>> = deUsuario(emptyList()) { c.repositorio.listaPorRevisar(it) }

    fun fotosDetenidas(): Flow<Long> = deUsuario(0L) { c.repoVisitas.fotosDetenidas(it) }

    fun visitasSinHuerta(): Flow<List<VisitaSinHuerta>> = deUsuario(emptyList()) { c.repoVisitas.sinHuerta(it) }

    fun hoy(): LocalDate = hoyEnMexico(c.reloj)

    /** El nombre de quien captura, o su correo si no tiene nombre. */
    fun nombreDeQuienCaptura(): String? =
        when (val sesion = _ui.value.sesion) {
            is EstadoSesion.Activa -> sesion.sesion.nombre ?: sesion.sesion.correo
            is EstadoSesion.Vencida -> sesion.sesion.nombre ?: sesion.sesion.correo
            EstadoSesion.SinSesion -> null
        }

    fun ir(p: Pantalla) {
        // Every call pushes, even when the same screen is already on top.
        _ui.update { it.copy(pila = it.pila + p) }
    }

    fun atras(): Boolean {
        // The root screen is never popped. false tells the caller that back was not handled here.
        if (_ui.value.pila.size <= 1) return false
        _ui.update { it.copy(pila = it.pila.dropLast(1)) }
        return true
    }

    fun entrar(conOtraCuenta: Boolean = false) {
        viewModelScope.launch {
            // Nothing starts the sign-in until the base has opened.
            preparado.await()
            // The previous failure and web-signup state are cleared before a new attempt.
            _ui.update { it.copy(errorEntrar = null, altaEnWeb = null) }
            val url = withContext(Dispatchers.IO) { entrarUrl(this@CampoViewModel, conOtraCuenta) }
            _eventos.send(Evento.AbrirUrl(url))
        }
    }

    /** El regreso del portal de inicio de sesión. */
    fun regresoSso(uri: String) {
        viewModelScope.launch {
            preparado.await()
            // entrando is raised for the exchange, and every branch below lowers it again.
            _ui.update { it.copy(entrando = true, errorEntrar = null, altaEnWeb = null) }
            val r = withContext(Dispatchers.IO) { regresoSsoBloque(uri) }
            when (r) {
                is ResultadoSso.Listo -> {
                    // A successful sign-in replaces the whole stack with the root screen, then
                    // starts a sync round.
                    _ui.update { it.copy(entrando = false, pila = listOf(Pantalla.Huertas)) }
                    sincronizar()
                }
                is ResultadoSso.AltaEnWeb -> _ui.update { it.copy(entrando = false, altaEnWeb = r) }
                ResultadoSso.Ignorado -> {
                    Log.i("AcoplyCampo", "Enlace de regreso sin un viaje de esta app: se ignora")
                    _ui.update { it.copy(entrando = false) }
                }
                is ResultadoSso.Fallo -> {
                    Log.w("AcoplyCampo", "Inicio de sesión fallido: " + r.paraRegistro())
                    _ui.update { it.copy(entrando = false, errorEntrar = r.mensaje) }
                }
            }
        }
    }

    fun abrirWeb() {
        viewModelScope.launch {
            _eventos.send(Evento.AbrirUrl(NavegadorDrenado.URL_INICIO))
        }
    }

    fun abrirAltaEnWeb() {
        viewModelScope.launch {
            // Trailing slashes are trimmed so the joined path never has a double slash.
            _eventos.send(Evento.AbrirUrl(NavegadorDrenado.URL_INICIO.trimEnd('/') + "/auth/entrar"))
        }
    }

    /** Una vuelta de sincronización, con su resumen como aviso. */
    fun sincronizar() {
        viewModelScope.launch {
            preparado.await()
            // Without the public key no round is attempted at all. The notice says why.
            if (!c.config.tieneLlaveAnon) {
                aviso("Esta compilación no trae la llave pública de Acoply: no puede sincronizar.")
                return@launch
            }
            val v = withContext(Dispatchers.IO) { sincronizarBloque() }
            val sync = v.sync
            val fallo = sync.fallo
            // Si falló por algo que se puede reintentar, o las fotos se
            // detuvieron sin red, se programa la siguiente vuelta.
            if (fallo != null && fallo.reintentable) {
                ProgramadorSync.alVolverLaRed(app)
            } else if (v.fotos?.detenidaPor == "sin red") {
                ProgramadorSync.alVolverLaRed(app)
            }
            val fotos =
                v.fotos?.let {
                    // Only uploaded photos add text. With 1 it appends cuantasFotos(1) plus "
                    // subida."; with 3 it appends cuantasFotos(3) plus " subidas."
                    if (it.subidas > 0) {
                        " ${cuantasFotos(it.subidas)} subida${if (it.subidas == 1) "" else "s"}."
                    } else {
                        ""
                    }
                } ?: ""
            aviso(textoDe(sync) + fotos)
        }
    }

    fun registrarLabor(
        labor: NuevaLabor,
        tipos: List<String>,
    ) {
        viewModelScope.launch {
            // Permission is checked before anything is written. A denial has already been
            // announced, so the return is silent.
            if (!permitido(labor.huerta.orgId, AccionDeCampo.LABOR, labor.huerta.id)) return@launch
            val r =
                withContext(Dispatchers.IO) { registrarLaborBloque(labor, tipos) }
                    .getOrElse {
                        aviso(
                            "No se guardó. Lo que escribiste sigue en esta pantalla: no salgas, " +
                                "inténtalo otra vez; si sigue igual, avisa a soporte.",
                        )
                        // On a write failure the screen is not popped, so what was typed is still
                        // in the form.
                        return@launch
                    }
            when (r) {
                is ResultadoLabor.Encolada -> {
                    // The form screen is popped only after the labor is queued.
                    atras()
                    aviso("Labor guardada en el teléfono. Se sube sola cuando haya señal.")
                    ProgramadorSync.alVolverLaRed(app)
                }
                is ResultadoLabor.Invalida -> aviso(r.motivo)
            }
        }
    }

    fun archivar(clientUuid: String) {
        val usuarioId = _ui.value.sesion.usuarioId ?: return
        // This runs on IO without reporting back to the screen.
        viewModelScope.launch(Dispatchers.IO) { c.repositorio.archivar(usuarioId, clientUuid) }
    }

    /** Devuelve a la cola una captura «Por revisar». */
    fun reintentar(clientUuid: String) {
        val usuarioId = _ui.value.sesion.usuarioId ?: return
        viewModelScope.launch {
            val r =
                withContext(Dispatchers.IO) { reintentarBloque(usuarioId, clientUuid) }
                    .getOrElse {
                        aviso("No se pudo devolver a la cola. Sigue en «Por revisar»; inténtalo otra vez.")
                        return@launch
                    }
            when (r) {
                ResultadoReintento.Encolado -> {
                    aviso("De vuelta en la cola: se sube con la siguiente sincronización.")
                    ProgramadorSync.alVolverLaRed(app)
                }
                is ResultadoReintento.FotosEnCola -> {
                    aviso(cuantasFotos(r.fotos) + " de vuelta en la cola de subida.")
                    ProgramadorSync.alVolverLaRed(app)
                }
                is ResultadoReintento.NoSePuede -> aviso(r.motivo)
                // A capture that is no longer there gets no notice.
                ResultadoReintento.NoEsta -> Unit
            }
        }
    }

    fun reanudarFotosDetenidas() {
        val usuarioId = _ui.value.sesion.usuarioId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            c.base.fotoQueries.reanudarDetenidasDeUsuario(usuarioId)
            ProgramadorSync.alVolverLaRed(app)
        }
    }

    /** Pide cerrar sesión: si algo quedaría sin subir, espera confirmación. */
    fun pedirCierre() {
        // Captures and photos come from the UI snapshot at the tap. Visits with progress are
        // counted fresh from the base below.
        val pendientes = _ui.value.pendientes + _ui.value.fotosPendientes
        val usuarioId = _ui.value.sesion.usuarioId
        viewModelScope.launch {
            val enCaptura =
                if (usuarioId == null) 0L else withContext(Dispatchers.IO) { c.repoVisitas.visitasConAvance(usuarioId) }
            // Lo no entregado también pide confirmación: solo existe en este teléfono.
            pedirCierreSuspend(usuarioId, pendientes + enCaptura, this@CampoViewModel)
        }
    }

    fun cancelarCierre() {
        _ui.update { it.copy(confirmarCierre = null) }
    }

    fun cerrarSesion() {
        viewModelScope.launch {
            // The dialog is cleared before the IO call, so it disappears even while sign-out is
            // still running.
            _ui.update { it.copy(confirmarCierre = null) }
            withContext(Dispatchers.IO) { c.cerrarSesion() }
            // After sign-out the stack is reset to the root screen and any SSO leftovers are
            // cleared.
            _ui.update {
                it.copy(
                    errorEntrar = null,
                    altaEnWeb = null,
                    pila = listOf(Pantalla.Huertas),
                    confirmarCierre = null,
                )
            }
        }
    }

    fun insumos(orgId: String): Flow<List<Insumo>> = c.aplicaciones.insumos(orgId)

    fun mercados(orgId: String): Flow<List<Mercado>> = c.aplicaciones.mercados(orgId)

    fun ingredientes(orgId: String): Flow<List<IngredienteReferencia>> = c.aplicaciones.ingredientes(orgId)

    fun lmr(orgId: String): Flow<List<LmrReferencia>> = c.aplicaciones.lmr(orgId)

    fun aplicacionesDeHuerta(id: String): Flow<List<AplicacionVista>> = deUsuario(emptyList()) { c.aplicaciones.aplicacionesDeHuerta(it, id) }

    /** Las tareas de la huerta, fechadas con el día de hoy. */
    fun tareasDeHuerta(id: String): Flow<List<TareaVista>> = deUsuario(emptyList()) { u -> c.tareas.tareasDeHuerta(u, id, ::hoy) }

    fun permisos(): Flow<List<PermisoEnOrg>> = c.tareas.permisos()

    /**
     * Registra una aplicación (o una mezcla). La fecha segura la fija la
     * base al subir.
     */
    fun registrarAplicacion(
        a: NuevaAplicacion,
        alResultado: (ResultadoAplicacion) -> Unit,
    ) {
        viewModelScope.launch {
            if (!permitido(a.huerta.orgId, AccionDeCampo.APLICACION, a.huerta.id)) return@launch
            val r =
                withContext(Dispatchers.IO) { registrarAplicacionBloque(a) }
                    .getOrElse {
                        // No se escribió: el formulario conserva lo capturado.
                        aviso(
                            "No se guardó. Lo que escribiste sigue en esta pantalla: no salgas, " +
                                "inténtalo otra vez; si sigue igual, avisa a soporte.",
                        )
                        return@launch
                    }
            // El formulario aprende por su callback qué quedó encolado.
            alResultado(r)
            when (r) {
                is ResultadoAplicacion.Encolada -> {
                    // The form is left only once the application is queued; an invalid one keeps
                    // the screen open.
                    atras()
                    // One uuid reads as a single application. Three read as "Mezcla guardada (3
                    // productos)".
                    val enLote = r.clientUuids.size
                    val donde =
                        if (enLote ==
                            1
                        ) {
                            "Aplicación guardada"
                        } else {
                            "Mezcla guardada ($enLote productos)"
                        }
                    aviso("$donde en el teléfono. La fecha segura la fija la base al subir.")
                    ProgramadorSync.alVolverLaRed(app)
                }
                is ResultadoAplicacion.Invalida -> aviso(r.primero)
            }
        }
    }

    /** Mueve una tarea a otro estado. */
    fun moverTarea(
        v: TareaVista,
        nuevo: EstadoTarea,
        comentario: String?,
        fechaRealizada: LocalDate?,
        esAsesor: Boolean,
        huerta: String?,
        alResultado: ((String?) -> Unit)? = null,
    ) {
        viewModelScope.launch {
            moverTareaSuspend(esAsesor, alResultado, this@CampoViewModel, nuevo, v, comentario, huerta, fechaRealizada)
        }
    }

    /** Las bajas de alcance de la cuenta todavía no vistas. */
    fun bajasSinVer(): Flow<List<BajaDeAlcance>> = deUsuario(emptyList()) { c.borradoRemoto.sinVer(it, Dispatchers.IO) }

    /** "Entendido": marca como vistas las bajas del usuario. */
    fun entendidoBajas() {
        val usuarioId = _ui.value.sesion.usuarioId ?: return
        viewModelScope.launch(Dispatchers.IO) { c.borradoRemoto.marcarVistas(usuarioId) }
    }

    val drenado: StateFlow<EstadoDrenado>
        get() = c.drenado.estado

    /** El navegador vivo del drenado, si lo hay. */
    internal val navegadorDrenadoActual: NavegadorDrenado?
        get() = navegadorDrenado

    /**
     * Crea el navegador del drenado una vez, y en cada llamada posterior le
     * reasigna el contexto y el manejador de apertura.
     */
    fun navegadorDrenado(
        contexto: Context,
        abrirFuera: (String) -> Unit,
    ): NavegadorDrenado {
        // One navigator survives configuration changes. Each call hands it the current Context and
        // handler instead of building a new one.
        val existente = navegadorDrenado
        if (existente != null) {
            existente.reasignar(contexto, abrirFuera)
            return existente
        }
        val nuevo =
            NavegadorDrenado(
                contexto = contexto,
                control = c.drenado,
                marcaUa = c.marcaUserAgent,
                abrirFuera = abrirFuera,
                paginasDePrueba = c.paginasDePruebaDelDrenado,
                alPerderRenderizador = {
                    // Se suelta el navegador y se pospone el drenado.
                    navegadorDrenado = null
                    c.drenado.posponer()
                },
            )
        navegadorDrenado = nuevo
        return nuevo
    }

    fun descolgarNavegadorDrenado() {
        // The application context is passed because it outlives the activity the navigator was
        // shown in.
        navegadorDrenado?.desprender(app)
    }

    fun cerrarNavegadorDrenado() {
        // The navigator is destroyed and forgotten before the drain gets to decide whether to
        // clean up.
        navegadorDrenado?.destruir()
        navegadorDrenado = null
        c.drenado.limpiarSiToca()
    }

    override fun onCleared() {
        cerrarNavegadorDrenado()
        super.onCleared()
    }

    fun posponerDrenado() {
        c.drenado.posponer()
    }

    fun reabrirDrenado() {
        c.drenado.reabrir()
    }

    fun cerrarDrenado() {
        c.drenado.cerrar()
    }

    /** La versión nueva, para la pancarta de actualizar. */
    val versionNueva: StateFlow<AvisoDeVersion.VersionNueva?>
        get() = c.version.nueva

    fun consultarVersionSiToca() {
        viewModelScope.launch(Dispatchers.IO) { c.version.consultarSiToca() }
    }

    /** Lo que el teléfono tiene sin subir: capturas, fotos y visitas con avance. */
    fun pendientesDelTelefono(): Flow<PendientesDelTelefono> =
        combine(
            c.repositorio.pendientesTotales(),
            c.repoVisitas.fotosPendientesTotales(),
            c.repoVisitas.visitasConAvanceTotales(),
        ) { capturas, fotos, visitas -> PendientesDelTelefono(capturas, fotos, visitas) }

    /**
     * «Actualizar»: si algo lo impide, se avisa; si no, se abre la página
     * de descarga.
     */
    fun actualizar() {
        viewModelScope.launch {
            // first() takes one combined snapshot. combine emits only after all three sources have
            // produced a value.
            val pendientes = withContext(Dispatchers.IO) { pendientesDelTelefono().first() }
            // A non-null reason blocks the update and is announced; null opens the download page.
            PuertaDeActualizacion.bloqueo(pendientes, c.drenado.estado.value.hecho)
                ?.let { aviso(it) }
                ?: _eventos.send(Evento.AbrirUrl("https://apps.campo.example/app/descarga"))
        }
    }

    internal suspend fun aviso(texto: String) {
        _eventos.send(Evento.Mensaje(texto))
    }

    /** Decide en IO si la acción está permitida; si hay motivo, lo avisa. */
    private suspend fun permitido(
        orgId: String,
        accion: AccionDeCampo,
        huertaId: String,
    ): Boolean {
        // Only the decision is made on IO. The notice is sent back on the caller's context.
        val d = withContext(Dispatchers.IO) { c.permisos.decidir(orgId, accion, huertaId) }
        val motivo = d.motivo
        if (motivo != null) {
            aviso(motivo)
        }
        return d.permitida
    }

    fun avisar(texto: String) {
        viewModelScope.launch { aviso(texto) }
    }

    fun fotosApartadas(): Flow<Long> = c.repoVisitas.fotosApartadas()

    internal fun textoRecuperado(recuperado: LoApartado.Recuperado): String {
        val partes =
            buildList {
                // Queued and under-review captures are counted together. For example, 2 captures,
                // 1 under review and 1 photo read "3 capturas, 1 foto".
                val capturas = recuperado.capturas + recuperado.porRevisar
                if (capturas > 0) add(if (capturas == 1) "1 captura" else "$capturas capturas")
                if (recuperado.visitas > 0) {
                    add(if (recuperado.visitas == 1) "1 visita" else "${recuperado.visitas} visitas")
                }
                if (recuperado.fotos > 0) {
                    add(if (recuperado.fotos == 1) "1 foto" else "${recuperado.fotos} fotos")
                }
            }
        val texto =
            "El teléfono volvió a abrir lo que estaba apartado: ${partes.joinToString(", ")} de vuelta, para subir."
        // The extra text is added only when the visits are still held by the other phone.
        if (!recuperado.dispositivoEnConflicto) return texto
        return texto +
            " Sus visitas en captura las sigue teniendo el teléfono de antes de «Empezar de nuevo»: " +
            "para terminarlas aquí, libéralas desde Acoply web y tómalas de nuevo; nada se perdió."
    }

    private fun textoDe(sync: ResumenSync): String =
        when (val fallo = sync.fallo) {
            null -> {
                val partes =
                    buildList {
                        // Applied and duplicate items both count as uploaded. For example, 4
                        // applied and 1 duplicate reads "5 subidas".
                        if (sync.aplicados + sync.duplicados > 0) add("${sync.aplicados + sync.duplicados} subidas")
                        if (sync.rechazados > 0) add("${sync.rechazados} por revisar")
                        if (sync.sinRespuesta > 0) add("${sync.sinRespuesta} siguen pendientes")
                        if (sync.enSoloLectura > 0) {
                            add("${sync.enSoloLectura} esperan a que la organización salga de sólo lectura")
                        }
                        if (sync.enEspera > 0) add("${sync.enEspera} esperan a algo anterior de su visita o su tarea")
                    }
                if (partes.isEmpty()) "Todo al día." else "Sincronizado: ${partes.joinToString(", ")}."
            }
            is FalloSync.SinRed -> "Sin señal. Lo capturado sigue en el teléfono y se sube solo cuando haya red."
            is FalloSync.SesionVencida -> "Tu sesión venció. Entra de nuevo para subir lo pendiente; nada se perdió."
            FalloSync.CambioDeCuenta ->
                "Cambió la cuenta a mitad de la sincronización. Vuelve a sincronizar; nada se perdió."
            FalloSync.SinSesion -> "Entra para sincronizar."
            is FalloSync.Servidor ->
                "El servidor no aceptó la sincronización (error ${fallo.estado}). " +
                    "Lo capturado sigue en el teléfono; se reintenta solo."
            is FalloSync.RespuestaAjena ->
                "La red no deja llegar a Acoply (¿un Wi-Fi que pide entrar, o sin saldo?). " +
                    "Lo capturado sigue en el teléfono y se reintenta solo."
            is FalloSync.SubidaIncompleta ->
                "Se subió lo demás, pero el servidor no acepta alguna captura y aún se está averiguando cuál. " +
                    "Lo capturado sigue en el teléfono y se reintenta solo en unos minutos."
        }

    companion object {
        internal fun textoApartadoFallido(e: Throwable): String {
            // A partial set-aside says part was moved. Any other failure says nothing moved.
            if (e is ApartadoAMedias) {
                return "No se pudo apartar todo lo guardado (${e.cause?.javaClass?.simpleName}) y una parte quedó " +
                    "apartada. Nada se borró: la app lo intentará recuperar en cada arranque. " +
                    "No borres la app ni sus datos y avisa a soporte."
            }
            return "No se pudo apartar lo guardado (${e.javaClass.simpleName}). " +
                "Todo quedó como estaba: nada se apartó ni se borró."
        }
    }
}
