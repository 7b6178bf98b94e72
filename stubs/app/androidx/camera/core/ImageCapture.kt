// Sustituto de androidx.camera.core.ImageCapture (CameraX no se sirve): toma la foto y la escribe como JPEG en el archivo dado.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.io.File
import java.util.concurrent.Executor
import kotlin.concurrent.thread

/**
 * La cámara del sustituto no ve nada: cada toma es una imagen hecha aquí, del tamaño pedido en el
 * [ResolutionSelector], con la hora de la toma escrita encima, así que dos tomas nunca salen iguales.
 */
class ImageCapture private constructor(
    private val modo: Int,
    private val resolucion: ResolutionSelector?,
) : UseCase() {

    class OutputFileOptions private constructor(internal val archivo: File) {
        class Builder(private val archivo: File) {
            fun build(): OutputFileOptions = OutputFileOptions(archivo)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(resultado: OutputFileResults)

        fun onError(error: ImageCaptureException)
    }

    /** Toma la foto en otro hilo y avisa por [ejecutor], como la cámara de verdad. */
    fun takePicture(opciones: OutputFileOptions, ejecutor: Executor, aviso: OnImageSavedCallback) {
        thread(name = "camara-sustituta") {
            val tomada = runCatching {
                check(enlazado) { "La captura no está enlazada a una cámara" }
                val tamano = resolucion?.estrategia?.tamano ?: Size(640, 480)
                val foto = Bitmap.createBitmap(tamano.width, tamano.height, Bitmap.Config.ARGB_8888)
                val lienzo = Canvas(foto)
                lienzo.drawColor(Color.rgb(70, 120, 60))
                lienzo.drawText(
                    "${System.currentTimeMillis()}", tamano.width / 20f, tamano.height / 2f,
                    Paint().apply { color = Color.WHITE; textSize = tamano.height / 12f },
                )
                // Menos espera, menos calidad: el JPEG se escribe a 85 en vez de 95.
                val calidad = if (modo == CAPTURE_MODE_MINIMIZE_LATENCY) 85 else 95
                opciones.archivo.outputStream().use {
                    check(foto.compress(Bitmap.CompressFormat.JPEG, calidad, it)) { "No se pudo escribir el JPEG" }
                }
            }
            ejecutor.execute {
                tomada.onSuccess { aviso.onImageSaved(OutputFileResults()) }
                    .onFailure { aviso.onError(ImageCaptureException(it.message ?: "No se pudo tomar la foto", it)) }
            }
        }
    }

    class Builder {
        private var modo = CAPTURE_MODE_MAXIMIZE_QUALITY
        private var resolucion: ResolutionSelector? = null

        fun setCaptureMode(modo: Int): Builder = apply { this.modo = modo }

        fun setResolutionSelector(resolucion: ResolutionSelector): Builder = apply { this.resolucion = resolucion }

        fun build(): ImageCapture = ImageCapture(modo, resolucion)
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
