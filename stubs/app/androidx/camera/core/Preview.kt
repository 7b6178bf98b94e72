// Sustituto de androidx.camera.core.Preview (CameraX no se sirve): el encuadre que se muestra en un PreviewView.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    /** Dónde se pinta el encuadre. */
    interface SurfaceProvider

    internal var superficie: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(proveedor: SurfaceProvider?) {
        superficie = proveedor
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
