package com.brivodex.acoply.campo.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.brivodex.acoply.campo.AcoplyCampoApp
import com.brivodex.acoply.campo.LlaveIlegible

/**
 * Vuelta de sync en segundo plano que despierta WorkManager.
 *
 * Corre el mismo [VueltaDeCampo] y lee el resultado: sale Result.success cuando todo
 * quedó hecho o cuando el fallo no se arregla esperando, y Result.retry cuando el
 * fallo es reintentable o las fotos se detuvieron sin red.
 */
class TrabajoSync(contexto: Context, parametros: WorkerParameters) : CoroutineWorker(contexto, parametros) {
    override suspend fun doWork(): Result {
        // The cast assumes the application class is AcoplyCampoApp; any other class throws here.
        val contenedor = (applicationContext as AcoplyCampoApp).contenedor
        // Sin llave no hay con qué sincronizar.
        if (!contenedor.config.tieneLlaveAnon) return Result.success()

        val resultado =
            try {
                contenedor.vuelta.correr()
            } catch (_: LlaveIlegible) {
                // Con reintentos, WorkManager posterga.
                return Result.retry()
            }

        val fallo = resultado.sync.fallo
        // A null fotos means the photo stage was skipped, which does not count as stopped. The
        // reason is matched by exact text.
        val sinRedFotos = resultado.fotos?.detenidaPor == "sin red"
        if (fallo == null && !sinRedFotos) return Result.success()

        // Reaching here with no fallo means only the photos stopped for lack of network.
        val mensaje = fallo?.paraRegistro() ?: "fotos sin red"
        Log.i("AcoplyCampo", "Sincronización en segundo plano sin terminar: $mensaje")
        // Lo reintentable (o las fotos sin red) se reagenda por WorkManager; lo demás
        // no se arregla esperando: queda registrado y se deja.
        return if (fallo?.reintentable == true || sinRedFotos) Result.retry() else Result.success()
    }
}
