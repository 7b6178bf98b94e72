// Sustituto de androidx.camera.view.PreviewView (CameraX no se sirve): la vista donde va el encuadre de la cámara.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

/** La cámara del sustituto no tiene imagen en vivo: el encuadre se ve negro. */
class PreviewView(context: Context) : View(context) {
    enum class ScaleType { FILL_CENTER }

    var scaleType: ScaleType = ScaleType.FILL_CENTER

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.BLACK)
    }
}
