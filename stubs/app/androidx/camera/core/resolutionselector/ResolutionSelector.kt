// Sustituto de androidx.camera.core.resolutionselector.ResolutionSelector (CameraX no se sirve): cómo se elige el tamaño de la foto.
package androidx.camera.core.resolutionselector

class ResolutionSelector private constructor(internal val estrategia: ResolutionStrategy?) {
    class Builder {
        private var estrategia: ResolutionStrategy? = null

        fun setResolutionStrategy(estrategia: ResolutionStrategy): Builder = apply { this.estrategia = estrategia }

        fun build(): ResolutionSelector = ResolutionSelector(estrategia)
    }
}
