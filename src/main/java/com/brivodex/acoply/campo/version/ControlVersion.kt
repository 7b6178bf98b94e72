package com.brivodex.acoply.campo.version

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Instant

/**
 * Disciplina de consulta (primera vez + cada INTERVALO_MS; el aviso sobrevive
 * entre consultas fallidas). Mutex: jamás dos consultas concurrentes; el
 * estado solo cambia cuando la consulta devuelve texto. [ahora] es el instante
 * real para comparar expires_at.
 */
class ControlVersion(
    private val paquete: String,
    private val codigoInstalado: Int,
    private val consultar: () -> String?,
    private val relojMs: () -> Long,
    private val ahora: () -> Instant,
) {
    private val _nueva = MutableStateFlow<AvisoDeVersion.VersionNueva?>(null)
    val nueva: StateFlow<AvisoDeVersion.VersionNueva?> = _nueva.asStateFlow()

    private var ultimaConsulta: Long? = null
    private val candado = Mutex()

    suspend fun consultarSiToca() = candado.withLock {
        val ahoraMs = relojMs()
        val ultima = ultimaConsulta
        // The first call always queries. After that, it queries only once INTERVALO_MS (one hour)
        // has passed since the last successful query.
        if (ultima == null || ahoraMs - ultima >= AvisoDeVersion.INTERVALO_MS) {
            // A null result changes nothing. ultimaConsulta stays, so the next call retries, and
            // the previous notice remains.
            consultar()?.let { texto ->
                ultimaConsulta = ahoraMs
                _nueva.value = AvisoDeVersion.interpretar(texto, paquete, codigoInstalado, ahora())
            }
        }
    }
}
