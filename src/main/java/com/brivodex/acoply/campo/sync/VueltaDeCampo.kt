package com.brivodex.acoply.campo.sync

import com.brivodex.acoply.campo.dominio.visita.ConciliadorVisitas
import com.brivodex.acoply.campo.fotos.SubidorFotos

/**
 * El trabajo de "al volver del campo".
 *
 * Etapas, cada una sobre lo que hizo la anterior:
 *   1. MotorSync: sube lo escrito localmente.
 *   2. ConciliadorVisitas: concilia las visitas.
 *   3. Subida de fotos pendientes, salvo que el sync haya fallado por algo distinto
 *      del servidor.
 *   4. Limpieza: libera los archivos sin dueño. Best-effort: no voltea el resultado.
 */
class VueltaDeCampo(
    private val motor: MotorSync,
    private val conciliador: ConciliadorVisitas,
    private val fotos: SubidorFotos,
) {
    suspend fun correr(): ResultadoVuelta {
        val sync = motor.sincronizar()
        // Runs even when sync failed. An exception here skips photos and cleanup and escapes
        // correr.
        conciliador.conciliar()
        val fallo = sync.fallo
        val resultadoFotos =
            if (fallo != null && fallo !is FalloSync.Servidor) {
                null
            } else {
                fotos.subirPendientes()
            }
        // Etapa 4: runCatching porque la limpieza no debe voltear la vuelta.
        runCatching { fotos.liberarArchivosSinDueno() }
        return ResultadoVuelta(sync, resultadoFotos)
    }
}
