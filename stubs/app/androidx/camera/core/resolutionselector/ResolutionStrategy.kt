// Sustituto de androidx.camera.core.resolutionselector.ResolutionStrategy (CameraX no se sirve): el tamaño pedido a la cámara.
package androidx.camera.core.resolutionselector

import android.util.Size

/**
 * El tamaño que se pide. La cámara del sustituto da cualquier tamaño, así que la regla para cuando
 * no lo tiene no llega a usarse.
 */
class ResolutionStrategy(internal val tamano: Size, @Suppress("UNUSED_PARAMETER") regla: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 2
    }
}
