// Sustituto de androidx.camera.core.CameraSelector (CameraX no se sirve): cuál cámara del teléfono se enlaza.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        /** La cámara trasera, la única del sustituto. */
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
