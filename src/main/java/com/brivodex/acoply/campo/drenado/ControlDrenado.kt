package com.brivodex.acoply.campo.drenado

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Control del drenado: el estado de la pantalla que sube lo que guardó la
 * versión anterior en el almacenamiento del WebView, las rondas de conteo y
 * qué hacer con cada informe.
 *
 * No depende de Android: el reloj y el "¿hay almacenamiento?" entran por
 * fuera, para poder probarlo entero sin teléfono.
 *
 * Cuando el drenado terminó y el campo pidió la limpieza, la arranca vía
 * [limpieza].
 */
class ControlDrenado(
    private val marca: MarcaDrenado,
    private val ahora: () -> String,
    hayAlmacenamiento: Boolean,
    private val relojMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val nuevaRonda: () -> String = ColasSinSubir::nuevaRonda,
    private val limpieza: LimpiezaWeb? = null,
) {
    private val puerta = PuertaDelDrenado()

    /** Ronda de conteo pedida cuya respuesta seguimos esperando: los informes
     * de otras rondas no la cierran. */
    private var rondaEnCurso: String? = null

    /** Subida automática pedida ya una vez en esta vida del control: no se
     * repite sola; se repite apretando «Subirlas ahora». */
    private var subidaAutomaticaPedida = false

    /** Tareas abiertas ya una vez en esta vida del control: no se reabren
     * solas; se reabren apretando «Subirlas ahora». */
    private var tareasAbiertas = false

    /** Hay una limpieza del almacén en marcha. */
    @Volatile
    private var limpiando = false

    // This block has to stay above `_estado`. Kotlin runs initializers in declaration order, so
    // marking "done" here makes the initial state start with `hecho = true` and the screen hidden.
    init {
        // Si no hay almacenamiento de WebView, no hay nada que drenar. Queda registrado.
        if (!marca.hecho() && !hayAlmacenamiento) {
            marca.marcarHecho(ahora(), "sin_almacenamiento_webview")
        }
    }

    private val _estado = MutableStateFlow(
        marca.hecho().let { hecho ->
            EstadoDrenado(
                hecho = hecho,
                // Pantalla solo si hay algo que drenar.
                visible = !hecho,
                ultimoConocido = marca.ultimoConteo(),
            )
        },
    )
    val estado: StateFlow<EstadoDrenado> = _estado.asStateFlow()

    // This has to stay below the declaration of `limpiando`. Otherwise that initializer would run
    // afterwards and reset to false a flag this call has just set to true.
    init {
        limpiarSiToca()
    }

    /** Arranca la limpieza del almacén si el drenado terminó y la limpieza
     * quedó pendiente. */
    fun limpiarSiToca() {
        val lim = limpieza ?: return
        // Una sola limpieza a la vez.
        if (marca.hecho() && marca.limpiezaPendiente() && !limpiando) {
            limpiando = true
            // The callback clears the pending flag and frees the lock, so a later call can start
            // another cleanup. `limpiando` is `@Volatile` so the callback's write is visible to
            // later calls.
            lim.limpiar { marca.anotarLimpieza(false); limpiando = false }
        }
    }

    /** «Otro momento»: oculta la pantalla y, si no terminó, la deja pospuesta. */
    fun posponer() = _estado.update { it.copy(visible = false, pospuesto = !it.hecho) }

    /** Reabrir el drenado pospuesto. Si ya terminó, no cambia nada. */
    fun reabrir() = _estado.update {
        if (it.hecho) it else it.copy(
            visible = true, pagina = PaginaDrenado.CARGANDO,
            pospuesto = false, subiendo = false, sinRed = false,
        )
    }

    /** Cerrar el aviso de que ya no queda nada. */
    fun cerrar() = _estado.update { if (it.hecho) it.copy(visible = false) else it }

    fun alEmpezarPagina(pagina: PaginaDrenado) = _estado.update { it.copy(pagina = pagina) }

    fun alFallarPagina() {
        // Con un conteo anterior que no era cero, solo se registra el fallo;
        // si no, cuenta como no haber podido contar.
        val pendientes = _estado.value.pendientes
        // A known, non-zero earlier count is kept on screen. The failure only goes to the gate,
        // and `pendientes` is not replaced.
        if (pendientes !is EstadoPendientes.SinComprobar && !ColasSinSubir.esCero(pendientes)) {
            puerta.registrar(EstadoPendientes.NoSePudoContar("sin_pagina"), false, relojMs())
        } else {
            alNoPoderContar("sin_pagina")
        }
        _estado.update { it.copy(pagina = PaginaDrenado.ERROR, subiendo = false) }
    }

    /** Empezar un conteo nuevo: devuelve la ronda (sello) que las respuestas
     * tienen que traer para contar como de este conteo. */
    fun pedirConteo(): String = nuevaRonda().also { rondaEnCurso = it }

    /**
     * Se venció el plazo de una ronda sin respuesta. Si es la ronda en curso,
     * se da por cerrada y, con `enAcoply`, cuenta como no haber podido contar.
     */
    fun vencioRonda(ronda: String, enAcoply: Boolean) {
        // Timeouts of rounds that were already answered or superseded are ignored.
        if (rondaEnCurso != ronda) return
        rondaEnCurso = null
        if (enAcoply) alNoPoderContar("sin_respuesta")
    }

    /**
     * Llegó un informe del conteo. Un cero que no responde a la ronda en curso
     * pide confirmarlo con otro conteo; el fin solo se marca cuando la puerta
     * da el conteo por vacío.
     */
    fun alRecibirInforme(json: String): AccionDrenado {
        // Ya terminado: no hay nada que hacer.
        if (_estado.value.hecho) return AccionDrenado.Nada
        val p = ColasSinSubir.leerInforme(json)
        val ronda = ColasSinSubir.leerRonda(json)
        val paDelConteoActual = ronda != null && ronda == rondaEnCurso
        // Closed before anything else, so a repeated answer for the same round no longer counts as
        // current.
        if (paDelConteoActual) rondaEnCurso = null
        // A zero outside the current round never reaches the gate. A check 1 s later is only asked
        // for if no round is already waiting; otherwise that round's answer decides.
        if (ColasSinSubir.esCero(p) && !paDelConteoActual) {
            return when {
                rondaEnCurso == null -> AccionDrenado.Confirmar(ColasSinSubir.PAUSA_CONFIRMACION_MS)
                else -> AccionDrenado.Nada
            }
        }

        puerta.registrar(p, paDelConteoActual, relojMs())
        if (puerta.vacia(p)) {
            // The end is persisted in the mark, and the cleanup is left pending for
            // `limpiarSiToca`.
            marca.marcarHecho(ahora(), "conteo_en_cero_confirmado")
            marca.anotarLimpieza(true)
            _estado.update {
                it.copy(pendientes = p, subiendo = false, sinRed = false, hecho = true, ultimoConocido = 0)
            }
            return AccionDrenado.Nada
        }

        val contado = p as? EstadoPendientes.Contado
        val total = contado?.total
        // Only a real count is stored. `NoSePudoContar` keeps the previous `ultimoConocido`.
        if (total != null) marca.anotarConteo(total)
        _estado.update { it.copy(pendientes = p, ultimoConocido = total ?: it.ultimoConocido) }

        if (puerta.faltaConfirmar(p)) {
            return when {
                rondaEnCurso == null -> AccionDrenado.Confirmar(ColasSinSubir.PAUSA_CONFIRMACION_MS)
                else -> AccionDrenado.Nada
            }
        }
        if (contado == null) return AccionDrenado.Nada
        return siguientePaso(contado, automatico = true)
    }

    fun alNoPoderContar(motivo: String) {
        val pendientes = EstadoPendientes.NoSePudoContar(motivo)
        puerta.registrar(pendientes, false, relojMs())
        _estado.update { it.copy(pendientes = pendientes) }
    }

    /** «Subirlas ahora»: con un conteo, el paso que toque; sin él, subir. */
    fun subirAhora(): AccionDrenado {
        val pendientes = _estado.value.pendientes
        if (pendientes is EstadoPendientes.Contado) {
            return siguientePaso(pendientes, automatico = false)
        }
        return AccionDrenado.Subir
    }

    fun alPedirSubida(resultado: String) = _estado.update {
        // Only the exact "sin_red" counts as no network. Any other result marks the upload as in
        // progress.
        val sinRed = resultado == "sin_red"
        it.copy(subiendo = !sinRed, sinRed = sinRed)
    }

    fun alTerminarPlazoDeSubida() = _estado.update { it.copy(subiendo = false) }

    /** Qué hacer con un conteo: subir lo de la raíz, abrir las tareas o nada.
     * Lo automático se hace una sola vez por vida del control. */
    private fun siguientePaso(p: EstadoPendientes.Contado, automatico: Boolean): AccionDrenado {
        if (p.total == 0) return AccionDrenado.Nada
        if (p.deLaRaiz > 0) {
            // A manual upload also sets the flag, so no automatic upload follows it.
            if (automatico && subidaAutomaticaPedida) return AccionDrenado.Nada
            subidaAutomaticaPedida = true
            return AccionDrenado.Subir
        }
        val tokenTareas = p.tokenTareas
        // For example, with total 5, deLaRaiz 0, tareasPorSubir 3 and a token: the first automatic
        // call opens the tasks, a second automatic call gives `Nada`, and «Subirlas ahora» opens
        // them again.
        if (tokenTareas != null && p.tareasPorSubir > 0 && (!automatico || !tareasAbiertas)) {
            tareasAbiertas = true
            return AccionDrenado.AbrirTareas(tokenTareas)
        }
        // A manual press with nothing else to do falls back to uploading.
        if (automatico) return AccionDrenado.Nada
        return AccionDrenado.Subir
    }
}
