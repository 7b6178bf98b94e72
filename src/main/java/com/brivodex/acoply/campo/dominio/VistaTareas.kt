package com.brivodex.acoply.campo.dominio

import com.brivodex.acoply.campo.dominio.reglas.EstadoTarea
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

// La VERSIÓN LOCAL de una tarea y su ORDEN. PURAS. Una tarea tiene la última
// versión del servidor MÁS, si hay cambios locales, la edición que está
// viajando o la que espera: la más reciente manda. El orden de las abiertas
// lo fija el campo "orden" que trae cada tarea del servidor.
object VistaTareas {

    // Orden en que se capturaron los cambios: por secuencia (las que no la
    // tienen, al final) y después por clientUuid.
    private val EN_ORDEN_DE_CAPTURA: Comparator<CambioLocalTarea> =
        compareBy<CambioLocalTarea, Long?>(nullsLast<Long>()) { it.secuencia }
            .thenBy { it.clientUuid }

    // Fusiona lo del servidor con los cambios locales de UNA tarea. La edición
    // que más cuenta es la más reciente de la cola (la secuencia manda). Si no
    // hay cola, manda lo del servidor.
    //
    // [rechazo]: su texto se muestra salvo que algún cambio de la cola sea
    // posterior a él; entonces manda esa edición y el aviso se calla.
    fun de(
        tarea: Tarea,
        cambios: List<CambioLocalTarea>,
        rechazo: RechazoTarea?,
        hoy: LocalDate,
    ): TareaVista {
        // Sorted in capture order so lastOrNull below picks the latest. A change with no secuencia
        // counts as later than any numbered one, and ties fall to clientUuid text.
        val delTarea = cambios.filter { it.tareaId == tarea.id }.sortedWith(EN_ORDEN_DE_CAPTURA)
        // La edición que MANDA: el cambio no subido más reciente; si no hay
        // ninguno, el más reciente CONFIRMADO cuya actualización en el servidor
        // es POSTERIOR a la de la tarea (o la tarea no tiene fecha).
        val sinSubir = delTarea.lastOrNull { !it.subido }
        val cambioVisible = sinSubir
            ?: delTarea.lastOrNull {
                // A confirmed change wins only while its server timestamp is newer than the
                // task's. Once the server copy is as new or newer, the server copy is shown.
                it.subido && it.actualizadaEnServidor != null &&
                    (tarea.actualizadaEn == null || instanteDespues(it.actualizadaEnServidor, tarea.actualizadaEn))
            }
        val estado = cambioVisible?.estado ?: tarea.estado
        // "atrasada": la fecha sugerida ya pasó y SOLO si la tarea está (o
        // queda) ABIERTA — un completar local en la cola apaga el rojo al
        // instante; una fecha ilegible no marca nada.
        val atrasada = esTareaAbierta(estado) &&
            tarea.fechaSugerida != null &&
            runCatching { LocalDate.parse(tarea.fechaSugerida) }.getOrNull()?.let { it < hoy } == true
        // El motivo va con el estado: lo da el mismo cambio que manda; sin él,
        // el del servidor.
        val motivo = if (cambioVisible != null) cambioVisible.motivo else tarea.motivo
        // Only changes not yet uploaded make the task pending; a confirmed change that still wins
        // does not count.
        val pendiente = sinSubir != null
        // Un cambio de la cola posterior al rechazo manda sobre él y suprime
        // el aviso.
        val rechazada = if (
            rechazo != null &&
            delTarea.none { despues(it.secuencia, it.clientUuid, rechazo.secuencia, rechazo.clientUuid) }
        ) rechazo.texto else null
        return TareaVista(tarea, estado, motivo, pendiente, rechazada, atrasada)
    }

    // Orden para el listado: las ABIERTAS por la posición que el servidor fijó
    // ("orden"), luego por fecha sugerida y creación; las CERRADAS después, las
    // más recientes arriba.
    fun ordenar(l: List<TareaVista>): List<TareaVista> {
        val abiertas = l.filter { esTareaAbierta(it.estado) }
        val cerradas = l.filter { !esTareaAbierta(it.estado) }
        // A missing orden becomes Int.MAX_VALUE, after every placed task. Dates compare as text,
        // so "9999-99-99" sorts after any ISO date, and a missing creadaEn sorts first.
        val abiertasOrdenadas = abiertas.sortedWith(
            compareBy<TareaVista> { it.tarea.orden ?: Int.MAX_VALUE }
                .thenBy { it.tarea.fechaSugerida ?: "9999-99-99" } // desempate presentacional
                .thenBy { it.tarea.creadaEn ?: "" },      // determinista final
        )
        // Compared as text, not parsed; closed tasks without actualizadaEn end up last.
        val cerradasOrdenadas = cerradas.sortedByDescending { it.tarea.actualizadaEn ?: "" }
        return abiertasOrdenadas + cerradasOrdenadas
    }

    // ¿El instante A es posterior a B? Compara instantes (ISO‑8601) si se
    // dejan leer; si no, por texto solo como respaldo.
    private fun instanteDespues(a: String, b: String): Boolean =
        runCatching { Instant.parse(a) > Instant.parse(b) }
            .getOrElse { a > b }

    // ¿A se capturó después que B? Por secuencia si ambos la tienen; si no,
    // por clientUuid.
    private fun despues(secA: Long?, uuidA: String, secB: Long?, uuidB: String): Boolean {
        // Equal sequences, or an equal clientUuid in the fallback, give false, so a change
        // matching the rejection itself does not silence it. If either side lacks a sequence,
        // clientUuid text decides.
        if (secA != null && secB != null) {
            return secA > secB
        }
        return uuidA > uuidB
    }
}
