package com.brivodex.acoply.campo.sesion

import com.brivodex.acoply.campo.SesionCambiada
import com.brivodex.acoply.campo.SesionVencida
import com.brivodex.acoply.campo.SinSesion
import com.brivodex.acoply.campo.util.Candado
import com.brivodex.acoply.campo.util.Reloj
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Gestor de sesión con rotación de tokens.
 *
 * [tokenVigente] serializa refrescos concurrentes detrás de un
 * [kotlinx.coroutines.sync.Mutex]. Si el servidor termina la sesión al
 * refrescar ⇒ [SesionVencida].
 */
class GestorSesion(
    private val almacen: AlmacenSesion,
    private val tokens: ServicioTokens,
    private val reloj: Reloj,
    /** Margen (ms) antes de `exp` para refrescar "proactivamente". */
    private val margenMs: Long = 5 * 60_000,
) {
    // Guarda el REFRESCO (runs `refrescarConCandado`): serializa todos los
    // intercambios de refresh token.
    private val candado = Mutex()

    // Guarda TODA la escritura/borrado de la sesión en el almacén: la lectura
    // re-checando identidad y la escritura son atómicas, de modo que un
    // [iniciar]/[cerrar] nunca se cuele entre el check y el escribir.
    private val escritura = Candado()

    /**
     * The initial state is read synchronously from the store at construction, without taking
     * either lock.
     */
    private val _estado = MutableStateFlow(estadoDe(almacen.leer()))

    /** Estado observable de la sesión (UI / sync). */
    val estado: StateFlow<EstadoSesion> = _estado.asStateFlow()

    /**
     * Devuelve un access token vigente, refrescándolo si conviene.
     * Lanza [SinSesion], [SesionVencida] (rotación rechazada) o
     * [SesionCambiada] (la sesión activa no es la de [usuario]).
     */
    suspend fun tokenVigente(usuario: String? = null): String = candado.withLock {
        val s = sesionUtil(usuario)
        val ahora = reloj.ahora().toEpochMilliseconds()
        // With margenMs = 300000 and venceEnMs = 1000000, the cached token is returned only while
        // ahora < 700000. From then on it is refreshed.
        if (ahora < s.venceEnMs - margenMs) s.accessToken else refrescarConCandado(s)
    }

    /**
     * El servidor **rechazó** el bearer que se le mandó: rota la sesión.
     * [tokenRechazado] es el bearer con el que se intentó; si ya cambió (otro
     * refresh concurrente lo rotó) se reusa el corriente sin pegarle de nuevo
     * al servidor. Sin sesión útil ⇒ [SinSesion] / [SesionVencida].
     */
    suspend fun refrescarTrasRechazo(tokenRechazado: String, usuario: String? = null): String = candado.withLock {
        val s = sesionUtil(usuario)
        if (s.accessToken != tokenRechazado) s.accessToken
        else refrescarConCandado(s)
    }

    private suspend fun refrescarConCandado(s: Sesion): String =
        when (val r = tokens.refrescar(s.refreshToken)) {
            is ResultadoRefresco.Nuevos -> {
                val ahora = reloj.ahora().toEpochMilliseconds()
                val nueva = s.copy(
                    accessToken = r.tokens.accessToken,
                    refreshToken = r.tokens.refreshToken,
                    venceEnMs = venceEn(ahora, r.tokens.expiresIn, r.tokens.expiresAt),
                )
                // This throws SesionCambiada if the session was replaced during the server call.
                // The tokens the server just rotated are then discarded.
                guardarSiSigue(s, nueva)
                nueva.accessToken
            }

            // Refresco rechazado ⇒ la sesión se terminó.
            is ResultadoRefresco.Terminada -> {
                // The session is kept as a vencida tombstone instead of deleted, so estado becomes
                // Vencida and sesionUtil keeps throwing SesionVencida. If the session changed
                // meanwhile, SesionCambiada is thrown instead.
                guardarSiSigue(
                    s, s.copy(accessToken = "", refreshToken = "", venceEnMs = 0L, vencida = true),
                )
                throw SesionVencida(s.usuarioId)
            }
        }

    /**
     * Inicia una sesión nueva; reemplaza a cualquier anterior.
     */
    fun iniciar(sesion: Sesion) = escritura.conCandado {
        // Only escritura is held here, so this can run while a refresh is in flight.
        // guardarSiSigue then refuses to overwrite it.
        almacen.guardar(sesion)
        _estado.value = estadoDe(sesion)
    }

    /**
     * Borra los tokens y, si la sesión previa seguía útil, la cierra en el
     * servidor.
     */
    suspend fun cerrar() {
        // Take candado before escritura, the same order the refresh paths use. Reversing it could
        // deadlock against a refresh.
        val previa = candado.withLock {
            // Borrado atómico con su lectura (guarda de escritura). Tomar
            // tokens y borrar como un paso evita sacar "nada" en una carrera
            // con `iniciar` (que, fuera de candado, podría guardar entre medio).
            escritura.conCandado {
                val s = almacen.leer()
                almacen.borrar()
                _estado.value = EstadoSesion.SinSesion
                s
            }
        }
        // The server call runs outside both locks. It is skipped for tombstoned sessions, whose
        // tokens are empty.
        if (previa != null && !previa.vencida && previa.accessToken.isNotEmpty()) {
            tokens.cerrar(previa.accessToken)
        }
    }

    /**
     * Sesión actual para operar; no existe ⇒ [SinSesion]; es de otro usuario
     * que [usuario] ⇒ [SesionCambiada]; existe pero terminó ⇒ [SesionVencida].
     */
    private fun sesionUtil(usuario: String? = null): Sesion {
        val s = almacen.leer() ?: throw SinSesion()
        // The user check runs before the vencida check, so another user's expired session reports
        // SesionCambiada.
        if (usuario != null && s.usuarioId != usuario) throw SesionCambiada(usuario)
        if (s.vencida) throw SesionVencida(s.usuarioId)
        return s
    }

    /**
     * Persiste [nueva] **solo si la sesión activa sigue siendo la que se leyó**
     * al empezar el refresco, re-checando DENTRO del guarda de escritura que
     * ella Y su refresh token (el secreto de rotación) coincidan. Evita dos
     * fallos de una: un refresco más lento que un [iniciar]/[cerrar] no puede
     * pisar/resucitar la sesión nueva con uno viejo, y un re-pairing del MISMO
     * usuario (mismo `usuarioId`, refresh token nuevo) tampoco.
     */
    private fun guardarSiSigue(refrescada: Sesion, nueva: Sesion) = escritura.conCandado {
        val actual = almacen.leer()
        if (actual == null ||
            actual.usuarioId != refrescada.usuarioId ||
            actual.refreshToken != refrescada.refreshToken
        ) {
            // A same-user re-pairing gets here because its refresh token differs.
            throw SesionCambiada(refrescada.usuarioId)
        }
        almacen.guardar(nueva)
        _estado.value = estadoDe(nueva)
    }

    companion object {
        /** Deriva el estado observable a partir de una sesión guardada. */
        fun estadoDe(s: Sesion?): EstadoSesion = when {
            s == null -> EstadoSesion.SinSesion
            s.vencida -> EstadoSesion.Vencida(s)
            else -> EstadoSesion.Activa(s)
        }

        /**
         * Instante de vencimiento del access token: prioriza `expires_in`;
         * si no, `expires_at`; si ninguno viene, usa un fallback de 1 h.
         */
        fun venceEn(ahoraMs: Long, expiresIn: Long?, expiresAt: Long?): Long = when {
            // expiresIn is in seconds, so ahoraMs 1000000 with expiresIn 3600 gives 4600000. Zero
            // or negative values fall through.
            expiresIn != null && expiresIn > 0 -> ahoraMs + expiresIn * 1000
            // expiresAt is epoch seconds, converted to milliseconds.
            expiresAt != null && expiresAt > 0 -> expiresAt * 1000
            else -> ahoraMs + 60 * 60_000 // sin datos: vigente 1 h (fallback)
        }
    }
}
