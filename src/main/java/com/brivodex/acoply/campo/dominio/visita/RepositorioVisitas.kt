package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.datos.Foto_local
import com.brivodex.acoply.campo.dominio.RepositorioCampo
import com.brivodex.acoply.campo.dominio.mezcla.Insumo
import com.brivodex.acoply.campo.dominio.sonda.LecturasDeVisita
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Lee de la base las visitas capturadas, sus fotos y lecturas, los insumos
 * de la organización y los rechazos de entrega.
 */
class RepositorioVisitas(private val persistencia: Persistencia) {

    /**
     * The organization is read again on every emission, so rows from other organizations are
     * dropped and captures with no usable content vanish via mapNotNull. The result is sorted
     * newest first.
     */
    fun visitas(uuidGranja: String): Flow<List<VisitaEnMemoria>> =
        persistencia.capturasDeUnaSonda(uuidGranja).map { conjuntos ->
            conjuntos
                .filter { it.org_id == persistencia.usuarios().orgId }
                .mapNotNull { conjunto ->
                    val rec = json(conjunto.fila)
                    VisitaEnMemoria.desde(
                        accion = conjunto.uuid,
                        fecha = RepositorioCampo.fechaTexto(conjunto.captured_at),
                        momento = conjunto.captured_at,
                        valores = LecturasDeVisita.valoresDe(rec),
                        notas = LecturasDeVisita.notasDe(rec),
                        estabilizada = LecturasDeVisita.estabilizadaDe(rec)
                    )
                }
                .sortedByDescending { it.momento }
        }

    /**
     * Relies on visitas() listing newest first, so this yields the most recent stabilized visit,
     * or null if none is.
     */
    fun ultimaEstabilizada(uuidGranja: String): Flow<VisitaEnMemoria?> =
        visitas(uuidGranja).map { lista -> lista.firstOrNull { it.estabilizada } }

    fun rechazos(): Flow<List<String>> =
        persistencia.rechazosEntrega().map { filas ->
            filas.map { RepositorioCampo.motivoLegible(it.motivo, it.respuesta_servidor) }
        }

    fun rechazar(uuid: String) = persistencia.rechazarEntrega(uuid)

    fun insumos(): Flow<List<Insumo>> {
        // The organization is read once, when the flow is built; every later emission filters with
        // that same value.
        val orgId = persistencia.usuarios().orgId
        return persistencia.conjuntosDeTrabajo().map { conjuntos ->
            conjuntos
                .filter { it.org_id == orgId }
                .mapNotNull { Insumo.desde(json(it.fila)) }
                .sortedBy { it.nombreComercial.lowercase() }
        }
    }

    /** Los insumos más usados en preparaciones registradas: los de arriba de la lista. */
    fun masUsadas(oportunidades: List<Oportunidad>): List<String> {
        // Each entry is a comma-separated list; items are trimmed and blanks dropped, so "a, b,,a"
        // counts a twice and b once.
        val conteo = oportunidades
            .filter { it.motivo == Oportunidad.PREPARACION_MEZCLA && it.insumos.isNotEmpty() }
            .flatMap { it.insumos.split(",").map(String::trim).filter(String::isNotEmpty) }
        // Most frequent first; sortedByDescending is stable, so ties keep the order in which each
        // name first appeared.
        return conteo.groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }
            .map { it.key }
    }

    fun foto(path: String): Flow<FotoDeVisita> =
        persistencia.foto(path).map(FotoDeVisita::desde)

    fun fotos(uuidGrano: String): Flow<List<FotoDeVisita>> =
        persistencia.fotosDeGrano(uuidGrano).map { fotos -> fotos.map(FotoDeVisita::desde) }

    fun lecturas(): Flow<List<LecturaDeVisita>> =
        persistencia.lecturasOutbox().map { outbox ->
            outbox.map { entrada ->
                val rec = json(entrada.payload)
                LecturaDeVisita(
                    uuid = entrada.client_uuid,
                    valores = LecturasDeVisita.valoresDe(rec),
                    estado = LecturasDeVisita.estadoDe(rec),
                    notas = LecturasDeVisita.notasDe(rec),
                    enviada = entrada.subido_en != null,
                    capturadaEn = entrada.captured_at,
                    estabilizada = LecturasDeVisita.estabilizadaDe(rec)
                )
            }
        }

    fun marcarLecturaComoGuardada(uuidCaptura: String) =
        persistencia.marcarLecturaOutboxComoGuardada(uuidCaptura)

    /**
     * Throws if the text is not valid JSON or not an object; inside a map this ends the collecting
     * flow.
     */
    fun json(texto: String): JsonObject = Json.parseToJsonElement(texto).jsonObject
}

/** La captura anterior del área, ya traducida al vocabulario del campo. */
data class VisitaEnMemoria(
    val accion: String,
    val fecha: String,
    val momento: Long,
    val cytoAgua: Double?,
    val cytoResina: Double?,
    val fenoles: Double?,
    val estabilizada: Boolean?,
    val calificacion: Float?,
    val notas: String?
) {
    companion object {
        val VACIA = VisitaEnMemoria("", "", 0L, null, null, null, null, null, null)

        fun desde(
            accion: String,
            fecha: String,
            momento: Long,
            valores: LecturasDeVisita.Valores,
            notas: String?,
            estabilizada: Boolean?
        ): VisitaEnMemoria? {
            // A capture with no readings, rating, notes or stabilization flag gives null. accion,
            // fecha and momento alone do not make a visit.
            if (valores.agua == null && valores.resina == null && valores.fenol == null &&
                listOf(estabilizada, valores.calificacion, notas).all { it == null }
            ) return null
            return VisitaEnMemoria(accion, fecha, momento, valores.agua, valores.resina, valores.fenol, estabilizada, valores.calificacion, notas)
        }
    }
}

data class FotoDeVisita(
    val path: String, val momento: Long, val accion: String, val notas: String,
    val sincronizada: Boolean, val width: Int, val height: Int, val byteSize: Long
) {
    companion object {
        fun desde(foto: Foto_local) = FotoDeVisita(
            foto.path, foto.momento, foto.uuid_captura, foto.notas,
            foto.sincronizada, foto.width, foto.height, foto.byte_size
        )
    }
}

data class LecturaDeVisita(
    val uuid: String,
    val valores: LecturasDeVisita.Valores,
    val estado: String,
    val notas: String,
    val enviada: Boolean,
    val capturadaEn: Long,
    val estabilizada: Boolean?
)
