// Sustituto del teléfono que arranca la app: Robolectric hace de anfitrión, como Android con el ícono de la app.
package com.brivodex.acoply.anfitrion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.brivodex.acoply.campo.ActividadCampo
import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.servidor.ServidorDePrueba
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * `mvn -pl app test -Dtest=Arranque`: levanta el servidor de prueba (o usa el de `-Dacoply.servidor`),
 * crea la app y abre ActividadCampo por su intent de inicio, guarda la primera pantalla en
 * `app/target/arranque.png` e imprime sus textos.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    companion object {
        @JvmStatic @BeforeClass
        fun servidor() {
            AlmacenDeLlavesAndroid.instalar()
            if (System.getProperty(Contenedor.AJUSTE_SERVIDOR) == null) {
                System.setProperty(Contenedor.AJUSTE_SERVIDOR, ServidorDePrueba.iniciar().urlBase)
            }
        }
    }

    @get:Rule val app = createAndroidComposeRule<ActividadCampo>()

    @Test
    fun arrancar() {
        // La base se abre en segundo plano; la primera pantalla lista es la de entrar.
        app.waitUntil(20_000) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            app.onAllNodes(hasText("Entrar")).fetchSemanticsNodes().isNotEmpty()
        }
        val png = File("target/arranque.png").absoluteFile.also { it.parentFile.mkdirs() }
        val vista = app.activity.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        png.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Servidor: ${System.getProperty(Contenedor.AJUSTE_SERVIDOR)}")
        println("Pantalla guardada en ${png.absolutePath}")
        fun textos(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::textos)
        textos(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }
}
