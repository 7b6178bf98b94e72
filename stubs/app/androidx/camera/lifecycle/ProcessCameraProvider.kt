// Sustituto de androidx.camera.lifecycle.ProcessCameraProvider (CameraX no se sirve): enlaza el encuadre y la captura a la cámara del proceso.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/** Una sola cámara por proceso; lo enlazado queda enlazado hasta [unbindAll]. */
class ProcessCameraProvider private constructor() {
    private val enlazados = mutableListOf<UseCase>()

    @Synchronized
    fun bindToLifecycle(dueno: LifecycleOwner, camara: CameraSelector, vararg casos: UseCase) {
        casos.forEach { it.enlazado = true }
        enlazados += casos
    }

    @Synchronized
    fun unbindAll() {
        enlazados.forEach { it.enlazado = false }
        enlazados.clear()
    }

    companion object {
        private val unico = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(unico) }
    }
}
