// Sustituto de androidx.camera.core.ImageCaptureException (CameraX no se sirve): una foto que no se pudo tomar o guardar.
package androidx.camera.core

class ImageCaptureException(mensaje: String, causa: Throwable?) : Exception(mensaje, causa)
