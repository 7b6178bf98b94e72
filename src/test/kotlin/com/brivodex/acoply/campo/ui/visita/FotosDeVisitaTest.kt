/*
 * Tests visit photos through the whole app under PruebaDeCampo: camera capture, gallery picking
 * and the photo detail sheet. Each test builds a visit through the container's visitas service,
 * moves the ViewModel to that visit's capture screen, and drives the UI by semantics actions. It
 * then checks the photo rows in the local database and the evidence lists of the visit or finding.
 * Every stored photo is checked to be encrypted: the SHA-256 of the decrypted bytes must equal the
 * stored hash, while the bytes on disk must differ from the plaintext.
 */
package com.brivodex.acoply.campo.ui.visita

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.brivodex.acoply.campo.CampoViewModel
import com.brivodex.acoply.campo.PantallaDeVisita
import com.brivodex.acoply.campo.PruebaDeCampo
import com.brivodex.acoply.campo.datos.Foto_local
import com.brivodex.acoply.campo.dominio.visita.HallazgoBorrador
import com.brivodex.acoply.campo.dominio.visita.TipoVisita
import com.brivodex.acoply.campo.fotos.FotosDeCamara
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Las fotos de una visita por la app: la cámara, la galería y el detalle de cada foto. */
class FotosDeVisitaTest : PruebaDeCampo() {

    private fun vm() = ViewModelProvider(app.activity)[CampoViewModel::class.java]

    private fun tocar(texto: String, donde: SemanticsMatcher = hasClickAction()) =
        tocarNodo(hasText(texto, substring = true) and donde)

    /**
     * Waits for a match and takes the first. It scrolls only if it can, because runCatching
     * ignores the failure when no scrollable parent exists. It then fires OnClick through
     * semantics, so a snackbar over the node does not block the tap.
     */
    private fun tocarNodo(tocable: SemanticsMatcher) {
        esperar { app.onAllNodes(tocable).fetchSemanticsNodes().isNotEmpty() }
        val nodo = app.onAllNodes(tocable).onFirst()
        runCatching { nodo.performScrollTo() }
        nodo.performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Entra y abre la captura de una visita nueva de El Mirador con [hallazgos]. */
    private fun visitaEnCaptura(hallazgos: List<HallazgoBorrador> = emptyList()): String {
        entrar()
        esperar { hay("El Mirador") }
        // first with a predicate suspends until the orchard arrives in the local repository after
        // sign-in.
        val huerta = runBlocking { c.repositorio.huerta(EL_MIRADOR).first { it != null } }!!
        val id = c.visitas.crear(huerta, TipoVisita.DIAGNOSTICO, "Revisar trips")
        // Findings go into the draft before the screen opens, so the capture already shows them.
        if (hallazgos.isNotEmpty()) c.visitas.guardar(id, c.visitas.visita(id)!!.borrador.copy(hallazgos = hallazgos))
        app.runOnUiThread { vm().ir(PantallaDeVisita.Captura(id)) }
        // «Siguiente» appearing marks the capture screen as shown.
        esperar { hay("Siguiente") }
        return id
    }

    /**
     * Only the photos the query returns for the visit; the detail test shows that a removed photo
     * drops out of this list.
     */
    private fun fotos(visitaId: String): List<Foto_local> = c.base.fotoQueries.deVisita(visitaId).executeAsList()

    /** «Tomar fotos», el disparador en cuanto la cámara está enlazada, y «Listo» con la foto ya en la visita. */
    private fun tomarUnaFoto(visitaId: String, antes: Int) {
        tocar("Tomar fotos")
        // The shutter is matched only while enabled, which is when the camera is bound.
        tocarNodo(hasContentDescription("Tomar foto") and isEnabled())
        // Waits for both the on-screen count and the new database row.
        esperar { hay("1 foto") && fotos(visitaId).size == antes + 1 }
        tocar("Listo")
    }

    /** La foto comprimida que se guardó cifrada: descifrada da su huella; en disco no se lee. */
    private fun guardadaCifrada(f: Foto_local) {
        val enDisco = File(app.activity.filesDir, "fotos/${f.archivo}").readBytes()
        val claro = c.archivosFotos.leer(f.archivo)!!
        // Hex-encodes the digest with two lowercase digits per byte, to compare it with the stored
        // sha256 text.
        assertEquals(f.sha256, MessageDigest.getInstance("SHA-256").digest(claro).joinToString("") { "%02x".format(it) })
        // Differing first four bytes show that the file on disk is not the plaintext image.
        assertFalse(enDisco.copyOfRange(0, 4).contentEquals(claro.copyOfRange(0, 4)))
    }

    @Test
    fun tomaFotosConLaCamaraParaLaVisitaYParaUnHallazgoQueQuedanCifradas() {
        // The camera permission is granted up front, so capture starts without a system prompt.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val hallazgo = HallazgoBorrador(UUID.randomUUID().toString(), "Plaga", "alta", "Trips en brotes nuevos")
        val id = visitaEnCaptura(listOf(hallazgo))
        tocar("Fotos")
        tomarUnaFoto(id, antes = 0)
        // De vuelta en la sección de fotos: la miniatura y el resumen.
        esperar { hay("1 foto · 1 sin subir · 1 sin describir") }
        assertEquals(1, app.onAllNodes(hasContentDescription("Foto, ", substring = true)).fetchSemanticsNodes().size)
        val deLaVisita = fotos(id).single()
        // A photo taken from the visit's own section has no finding uuid, and its path joins the
        // visit's evidence.
        assertEquals(null, deLaVisita.hallazgo_uuid)
        assertTrue(deLaVisita.ruta in c.visitas.visita(id)!!.evidencias)
        guardadaCifrada(deLaVisita)
        // Ningún JPEG de la cámara queda en claro.
        assertEquals(emptyList<String>(), FotosDeCamara.dir(app.activity).list().orEmpty().toList())

        app.runOnUiThread { vm().ir(PantallaDeVisita.Hallazgo(id, hallazgo.clientUuid)) }
        esperar { hay("Fotos del hallazgo") }
        tomarUnaFoto(id, antes = 1)
        // The second photo is the one whose id differs from the first.
        val delHallazgo = fotos(id).single { it.foto_id != deLaVisita.foto_id }
        assertEquals(hallazgo.clientUuid, delHallazgo.hallazgo_uuid)
        assertTrue(delHallazgo.ruta in c.visitas.visita(id)!!.borrador.hallazgo(hallazgo.clientUuid)!!.evidencias)
        guardadaCifrada(delHallazgo)
    }

    @Test
    fun eligeFotosDeLaGaleria() {
        val id = visitaEnCaptura()
        val jpeg = jpeg()
        val uris = listOf(Uri.parse("content://media/picker/0/1"), Uri.parse("content://media/picker/0/2"))
        // Both picker URIs answer with the same generated JPEG through the shadow content
        // resolver.
        uris.forEach { uri -> shadowOf(app.activity.application.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() } }
        tocar("Fotos")
        tocar("Galería")
        esperar { shadowOf(app.activity).peekNextStartedActivityForResult() != null }
        val pedido = shadowOf(app.activity).nextStartedActivityForResult
        // A multiple selection comes back as ClipData with one item per URI.
        val elegidas = Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        }
        // The result is delivered on the UI thread to the pending request the app started.
        app.runOnUiThread { shadowOf(app.activity).receiveResult(pedido.intent, Activity.RESULT_OK, elegidas) }

        esperar { hay("2 fotos · 2 sin subir") }
        assertEquals(2, fotos(id).size)
        fotos(id).forEach(::guardadaCifrada)
    }

    @Test
    fun elDetalleDeLaFotoLeDaEtiquetaYDescripcionYLaQuita() {
        val id = visitaEnCaptura()
        // Adds an 800x600 JPEG straight through the service, with no camera, gallery or origin
        // app.
        val foto = c.visitas.agregarFoto(id, null, jpeg(), "image/jpeg", 800, 600, origenAppId = null)
        tocar("Fotos")
        tocarNodo(hasContentDescription("Foto, ", substring = true) and hasClickAction())
        esperar { hay("¿Qué muestra?") }

        tocar("Plaga")
        val descripcion = hasText("¿Qué te llamó la atención?") and hasSetTextAction()
        esperar { app.onAllNodes(descripcion).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(descripcion).onFirst().performScrollTo().performTextInput("Trips en el envés")
        // The tag and description reach the database asynchronously, so the row is polled until
        // both match.
        esperar {
            val f = c.base.fotoQueries.una(foto.fotoId).executeAsOne()
            f.etiqueta == "Plaga" && f.descripcion == "Trips en el envés"
        }

        tocar("Quitar")
        // The second «Quitar» is the confirm button, told apart by its dialog ancestor.
        tocar("Quitar", hasClickAction() and hasAnyAncestor(isDialog()))
        esperar { fotos(id).isEmpty() }
        // Removal keeps the row with estado «quitada», while the visit's list and evidence both
        // lose the photo.
        assertEquals("quitada", c.base.fotoQueries.una(foto.fotoId).executeAsOne().estado)
        assertFalse(foto.ruta in c.visitas.visita(id)!!.evidencias)
        esperar { hay("Sin fotos") }
    }

    private companion object {
        /**
         * Id under which the repository returns the orchard the UI lists as El Mirador.
         */
        const val EL_MIRADOR = "0190a1b2-0000-7000-8000-0000000000b1"
    }
}
