// Sustituto de androidx.camera.core.UseCase (CameraX no se sirve): lo que se enlaza a la cámara.
package androidx.camera.core

abstract class UseCase {
    /** Si está enlazado a la cámara por `ProcessCameraProvider.bindToLifecycle`. */
    @Volatile
    internal var enlazado = false
}
