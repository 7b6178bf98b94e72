package com.brivodex.acoply.campo.fotos

import android.content.Context
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.campo.LlaveIlegible
import com.brivodex.acoply.campo.SinSesion
import com.brivodex.acoply.campo.dominio.visita.EstadoLocal
import com.brivodex.acoply.campo.dominio.visita.VisitaLocal
import com.brivodex.acoply.campo.dominio.visita.VisitaNoEditable
import java.io.File
import java.util.UUID

/**
 * Las fotos que toma la cámara dentro de la app, y su recuperación si la app se cierra a la mitad.
 *
 * Reglas:
 *  - El nombre del JPEG en claro ya dice a dónde va (`visita__hallazgo__origen.jpg`).
 *  - Una foto ya cifrada no se borra hasta que está en su visita. Si hay duda se aparta
 *    (`huerfana__`) y se deja guardada para que la persona decida.
 */
object FotosDeCamara {

    private const val TAG = "AcoplyCampo"

    /** Prefijo de una foto ya cifrada que todavía no está en su visita. */
    private const val PREFIJO_SELLADA = "sellada__"

    /** Una foto que ya no tiene adónde ir y se aparta para que la decida la persona. */
    const val PREFIJO_HUERFANA = "huerfana__"

    /** El hallazgo que viaja como nombre cuando la foto es de toda la visita. */
    private const val DE_LA_VISITA = "visita"

    private const val SEPARADOR = "__"

    /** Directorio de las fotos en tránsito (dentro de `filesDir`). */
    fun dir(contexto: Context): File =
        File(contexto.filesDir, "camara").apply { mkdirs() }

    /** Archivo nuevo para una foto con ese destino. */
    fun nuevo(contexto: Context, visitaId: String, hallazgo: String?): File {
        // For example `v1__visita__<uuid>.jpg`. The UUID becomes the origen that later prevents
        // storing the same photo twice.
        val nombre = listOf(visitaId, hallazgo ?: DE_LA_VISITA, UUID.randomUUID().toString())
            .joinToString(SEPARADOR) + ".jpg"
        return File(dir(contexto), nombre)
    }

    /** El destino que lleva escrito en el nombre una foto todavía en claro. */
    data class Destino(val visita: String, val hallazgo: String?, val origen: String)

    /** `null` si el nombre no dice a dónde va (un archivo ajeno en esa carpeta). */
    fun destinoDe(nombre: String): Destino? {
        val partes = nombre.split(SEPARADOR)
        /**
         * Exactly three non-blank parts. `v1__h7__abc` parses, but `v1__abc` and `v1____abc` do
         * not. An id that itself contains `__` makes its name unreadable.
         */
        if (partes.size != 3 || partes.any { it.isBlank() }) return null
        /**
         * A hallazgo id literally equal to "visita" is read back as a photo of the whole visit.
         */
        val hallazgo = partes[1].takeUnless { it == DE_LA_VISITA }
        return Destino(visita = partes[0], hallazgo = hallazgo, origen = partes[2])
    }

    /** El identificador con el que quedó guardada la foto (null si el nombre no es de la cámara). */
    fun origenDe(jpeg: File): String? = destinoDe(jpeg.nameWithoutExtension)?.origen

    /**
     * Comprime el JPEG y lo guarda cifrado con su destino **ya en el nombre**: recuperarlo no
     * depende de que el JPEG siga ahí. El borrado va al final para que nunca se pierdan los dos a
     * la vez.
     */
    fun sellar(c: Contenedor, jpeg: File, lista: CompresorFoto.FotoLista? = null) {
        val destino = destinoDe(jpeg.nameWithoutExtension)
            ?: throw IllegalArgumentException("No es una foto de la cámara")
        val foto = lista ?: c.compresor.desdeArchivo(jpeg)
        // The sealed name has five `__` parts, e.g. `sellada__v1__visita__abc__1600x1200`. It
        // starts with PREFIJO_SELLADA so `listar` finds it, and `leerSellada` parses exactly this
        // layout, so both must change together.
        val nombre = listOf(
            "sellada",
            destino.visita,
            destino.hallazgo ?: DE_LA_VISITA,
            destino.origen,
            "${foto.ancho}x${foto.alto}",
        ).joinToString(SEPARADOR)
        // The encrypted copy is saved before the JPEG is deleted. If `guardar` throws, the JPEG is
        // still on disk and is retried on a later pass.
        c.archivosFotos.guardar(nombre, foto.bytes)
        borrarEnClaro(jpeg)
    }

    /** Borra el JPEG una vez cifrado; si no puede, al menos se le quita la ubicación. */
    fun borrarEnClaro(jpeg: File) {
        // `delete` returning false while the file no longer exists counts as done. GPS is stripped
        // only from a file that is still there.
        if (jpeg.delete()) return
        if (!jpeg.exists()) return
        Log.w(TAG, "No se pudo borrar un JPEG de la cámara ya cifrado; se le quita la ubicación")
        quitarUbicacion(jpeg)
    }

    /**
     * De lo que quedó de una sesión anterior (los JPEG anteriores a [antesDe]): cifra, adjunta,
     * aparta o borra, según corresponda.
     */
    fun recuperar(c: Contenedor, contexto: Context, antesDe: Long) = synchronized(this) {
        // Leftovers are sealed first, so the same pass can attach them.
        sellarLoQueQuedo(c, contexto, antesDe)
        adjuntar(c)
    }

    /** Los JPEG en claro de una sesión cerrada a la mitad se cifran, para que no sigan en claro. */
    private fun sellarLoQueQuedo(c: Contenedor, contexto: Context, antesDe: Long) {
        (dir(contexto).listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.endsWith(".jpg") && it.lastModified() < antesDe }
            .forEach { jpeg ->
                if (destinoDe(jpeg.nameWithoutExtension) == null) {
                    // Un archivo ajeno en la carpeta de la cámara: no va a ninguna visita y no se
                    // deja en claro.
                    jpeg.delete()
                    return@forEach
                }
                try {
                    sellar(c, jpeg)
                } catch (e: CompresorFoto.FotoIlegible) {
                    // El JPEG no se puede leer como foto: se borra.
                    jpeg.delete()
                } catch (e: Exception) {
                    // Sigue en claro para otro intento; al menos se le quita la ubicación. Sin
                    // llave no tiene caso seguir con las demás.
                    Log.w(TAG, "No se pudo sellar una foto de la cámara: ${e.javaClass.simpleName}")
                    quitarUbicacion(jpeg)
                    // This `return` leaves `sellarLoQueQuedo` entirely, because `forEach` is
                    // inline. Without the key no later file can be sealed either. Other failures
                    // move on to the next file.
                    if (e is LlaveIlegible) return
                }
            }
    }

    /** Adjunta a su visita las fotos ya cifradas que no se pudieron adjuntar la vez que se tomaron. */
    fun adjuntarSelladas(c: Contenedor) = synchronized(this) { adjuntar(c) }

    private fun adjuntar(c: Contenedor) {
        // Without a signed-in user nothing is attached, and the sealed files stay.
        val usuario = c.sesion.estado.value.usuarioId ?: return
        // A failure here is only logged. Photos are still attempted.
        runCatching { c.recuperarLoApartado() }
            .onFailure { Log.w(TAG, "Lo apartado no se pudo intentar antes de las fotos: ${it.javaClass.simpleName}") }
        val nombres = try {
            // Set-aside photos are listed too, so one whose visit is back in capture gets attached
            // here without the person acting. Calling `apartar` on them does nothing, because they
            // already carry the prefix.
            c.archivosFotos.listar(PREFIJO_SELLADA) + c.archivosFotos.listar(PREFIJO_HUERFANA)
        } catch (e: LlaveIlegible) {
            // Sin llave no se puede ni listar: se deja para otra vez.
            return
        }
        nombres.forEach { nombre ->
            val lleva = leerSellada(nombre)
            if (lleva == null) {
                // No es el nombre de una foto de la cámara: se aparta, nunca se mete a una visita
                // con una procedencia inventada.
                apartar(c, nombre, "un nombre que no es de la cámara")
                return@forEach
            }
            val destino = lleva.destino
            try {
                val visita = c.visitas.visita(destino.visita)
                val accion = destinoDeSellada(
                    v = visita,
                    usuario = usuario,
                    // Si el cierre de la visita sigue en la cola sin subirse, la foto espera.
                    cierrePendiente = visita?.comandoCierre?.let { cierrePendiente(c, it) } ?: false,
                )
                when (accion) {
                    DestinoSellada.Esperar ->
                        Unit
                    is DestinoSellada.Apartar ->
                        apartar(c, nombre, accion.motivo)
                    DestinoSellada.Adjuntar -> {
                        val cifrada = c.archivosFotos.leer(nombre)
                        if (cifrada == null) {
                            // No se pudo leer: se aparta, sin borrarse.
                            apartar(c, nombre, "el archivo no se pudo leer")
                            return@forEach
                        }
                        // Si el hallazgo ya no está en la visita, la foto va a la visita completa.
                        val hallazgo = destino.hallazgo
                            ?.takeIf { visita!!.borrador.hallazgo(it) != null }
                        c.visitas.agregarFoto(
                            visitaId = destino.visita,
                            hallazgoId = hallazgo,
                            bytes = cifrada,
                            mime = "image/webp",
                            ancho = lleva.ancho,
                            alto = lleva.alto,
                            origenAppId = destino.origen,
                        )
                        // Deleted only after `agregarFoto` returns. If that throws, the sealed
                        // file stays for the next pass.
                        c.archivosFotos.borrar(nombre)
                        Log.i(TAG, "Foto recuperada tras un cierre a la mitad")
                    }
                }
            } catch (e: SinSesion) {
                // Like the LlaveIlegible case below, this returns from `adjuntar`, not just from
                // the lambda, so the remaining photos wait for the next pass.
                return // la sesión se fue a la mitad: lo demás queda para otra vez
            } catch (e: LlaveIlegible) {
                return
            } catch (e: VisitaNoEditable) {
                // La visita ya no acepta fotos: se aparta para que decida la persona.
                apartar(c, nombre, "su visita ya no está en captura")
            } catch (e: Exception) {
                // Queda guardada y se intenta la próxima vez.
                Log.w(TAG, "No se pudo recuperar una foto: ${e.javaClass.simpleName}")
            }
        }
    }

    /** Lo que dice el nombre de una foto ya cifrada: su destino y sus medidas. */
    data class Sellada(val destino: Destino, val ancho: Int, val alto: Int)

    internal fun leerSellada(nombre: String): Sellada? {
        val partes = nombre.removePrefix(PREFIJO_HUERFANA).split(SEPARADOR)
        /**
         * The huerfana prefix is removed first, so set-aside and sealed names parse the same way.
         * The first part must be the literal "sellada".
         */
        if (partes.size != 5 || partes[0] != "sellada") return null
        val destino = destinoDe(partes.subList(1, 4).joinToString(SEPARADOR)) ?: return null
        /**
         * "1600x1200" gives [1600, 1200]. "1600x" or "ax1200" leaves one number, and the name is
         * rejected.
         */
        val medidas = partes[4].split("x").mapNotNull { it.toIntOrNull() }
        if (medidas.size != 2) return null
        return Sellada(destino, medidas[0], medidas[1])
    }

    /**
     * @property nombre el archivo (siempre empieza con `huerfana__`).
     * @property visitaId a qué visita dice el nombre que era; `null` cuando el nombre no se entiende.
     * @property procedencia a quién pertenece y de qué org es, hasta donde se sabe.
     * @property motivo por qué está apartada, para escribírselo a la persona.
     */
    data class Huerfana(val nombre: String, val visitaId: String?, val procedencia: Procedencia, val motivo: String)

    /** A quién pertenece una foto y de qué org es su visita; null = no se sabe. */
    data class Procedencia(val usuarioId: String?, val orgId: String?, val huertaId: String?) {
        /** Si se sabe la organización. */
        val conocida: Boolean get() = orgId != null
    }

    /** Las fotos apartadas, con su nombre de archivo, para que la persona las atienda. */
    fun huerfanas(c: Contenedor, usuario: String): List<Huerfana> = synchronized(this) {
        val nombres = try {
            c.archivosFotos.listar(PREFIJO_HUERFANA)
        } catch (e: LlaveIlegible) {
            // Sin llave no se puede ni listar: no hay nada que mostrar.
            return@synchronized emptyList()
        }
        nombres.mapNotNull { nombre ->
            val visitaId = leerSellada(nombre)?.destino?.visita
            val visita = leerSellada(nombre)?.let { c.visitas.visita(it.destino.visita) }
            val procedencia = procedencia(c, visitaId, visita)
            motivoDeHuerfana(
                reconocida = leerSellada(nombre) != null,
                v = visita,
                usuario = usuario,
                p = procedencia,
            )?.let { Huerfana(nombre, visitaId, procedencia, it) }
        }
    }

    /**
     * Procedencia de una huérfana: la visita local si existe; si no, los comandos de esa visita en
     * la cola, lo que quedó por revisar y por último lo que quede de las fotos de esa visita.
     */
    private fun procedencia(c: Contenedor, visitaId: String?, v: VisitaLocal?): Procedencia {
        // Sources are tried in order: local visit, queued commands, items to review, then stored
        // photos. The last one has no huerta, so it stays null.
        if (v != null) return Procedencia(v.usuarioId, v.orgId, v.huertaId)
        if (visitaId == null) return Procedencia(null, null, null)
        val comando = c.base.visitaQueries.comandosDeVisita(visitaId).executeAsList().firstOrNull()
        if (comando != null) return Procedencia(comando.usuario_id, comando.org_id, comando.huerta_id)
        c.base.porRevisarQueries.procedenciaDeVisita(visitaId).executeAsOneOrNull()
            ?.let { return Procedencia(it.usuario_id, it.org_id, it.huerta_id) }
        // Si no, lo que quede en las fotos de la visita.
        c.base.fotoQueries.deVisita(visitaId).executeAsList().firstOrNull()
            ?.let { return Procedencia(it.usuario_id, it.org_id, null) }
        return Procedencia(null, null, null)
    }

    /** Por qué está apartada una foto, para decírselo a la persona; `null` si es de otra cuenta. */
    internal fun motivoDeHuerfana(reconocida: Boolean, v: VisitaLocal?, usuario: String, p: Procedencia): String? =
        when {
            // Si se sabe que es de otra cuenta, no se le muestra a ésta.
            p.usuarioId != null && p.usuarioId != usuario -> null
            !reconocida -> "No se reconoce de qué visita es."
            v == null -> "Su visita ya no está en este teléfono."
            v.editable -> "Su visita volvió a estar en captura: entra sola al abrir la app."
            v.estado == EstadoLocal.NO_ENTREGADA ->
                "Su visita está en «Capturas no entregadas»: entra sola a ese archivo al abrir la app."
            else -> "Su visita ya se cerró."
        }

    /**
     * Por qué una foto no se puede poner en esa visita, o `null` si sí. Una foto de org conocida
     * va solo a una visita de esa org; una de org desconocida, solo si la persona lo confirma.
     */
    internal fun motivoParaNoIr(p: Procedencia, usuario: String, orgDestino: String, confirmado: Boolean): String? =
        when {
            // The account check comes before the organisation check. A null usuarioId passes it.
            p.usuarioId != null && p.usuarioId != usuario -> "Esta foto es de otra cuenta de este teléfono."
            p.orgId != null && p.orgId != orgDestino -> "Esa visita es de otra organización: la foto no se pone ahí."
            // Unknown organisation only goes in with the person's confirmation.
            p.orgId == null && !confirmado -> "No se sabe de qué organización es esta foto: confirma antes de ponerla en esa visita."
            else -> null
        }

    /** Resultado de intentar poner una foto apartada en una visita. */
    sealed interface ResultadoAdjuntar {
        data object Entro : ResultadoAdjuntar
        data object YaEstaba : ResultadoAdjuntar
        data class NoEntro(val motivo: String) : ResultadoAdjuntar
    }

    /**
     * Pone una foto apartada en una visita **que elige la persona**. Antes se revisa de quién es la
     * foto y de qué org, y con el origen del nombre se evita guardarla dos veces.
     *
     * @param nombre archivo `huerfana__…` a adjuntar.
     * @param destino la visita donde se pone.
     * @param usuario la cuenta que eligió.
     * @param confirmado si la persona confirmó poner una foto de org desconocida.
     */
    fun adjuntarHuerfana(
        c: Contenedor, nombre: String, destino: String, usuario: String, confirmado: Boolean,
    ): ResultadoAdjuntar = synchronized(this) {
        // Only set-aside files can be placed by the person. Sealed ones are handled by `adjuntar`.
        if (!nombre.startsWith(PREFIJO_HUERFANA)) {
            return@synchronized ResultadoAdjuntar.NoEntro("No es una foto apartada.")
        }
        val visita = c.visitas.visita(destino)
            ?: return@synchronized ResultadoAdjuntar.NoEntro("Esa visita ya no está en el teléfono.")
        if (visita.usuarioId != usuario) {
            return@synchronized ResultadoAdjuntar.NoEntro("Esa visita es de otra cuenta.")
        }
        if (!visita.editable) {
            return@synchronized ResultadoAdjuntar.NoEntro("Esa visita ya no está en captura.")
        }
        val sellada = leerSellada(nombre)
        // De quién es la foto y de qué org, según la visita que dice su nombre.
        val proc = procedencia(c, sellada?.destino?.visita, sellada?.let { c.visitas.visita(it.destino.visita) })
        motivoParaNoIr(proc, usuario, visita.orgId, confirmado)?.let { return@synchronized ResultadoAdjuntar.NoEntro(it) }

        val origen = sellada?.destino?.origen
        // Si la foto ya está guardada (y no quitada), no se agrega otra: en esta visita se retira
        // la apartada; en otra, no se mezclan.
        val guardada = origen?.let { c.base.fotoQueries.porOrigen(it).executeAsOneOrNull() }
        // A row that was removed ("quitada") does not block. The photo goes in again, but without
        // its origen, so no second row carries the same origen.
        if (guardada != null && guardada.estado != "quitada") {
            // Already in this very visit: the set-aside copy is redundant and is deleted. In a
            // different visit it is kept, and no copy is added.
            return@synchronized if (guardada.visita_id == destino) {
                c.archivosFotos.borrar(nombre)
                ResultadoAdjuntar.YaEstaba
            } else {
                ResultadoAdjuntar.NoEntro("Esta foto ya está guardada en otra visita; no se puso otra copia aquí.")
            }
        }

        val cifrada = try {
            c.archivosFotos.leer(nombre)
        } catch (e: LlaveIlegible) {
            // Sin llave no se puede leer: la foto se queda guardada.
            return@synchronized ResultadoAdjuntar.NoEntro("La foto no se pudo leer. Sigue guardada; avisa a soporte.")
        }
        // A null read keeps the file, with the same message as a missing key.
        if (cifrada == null) return@synchronized ResultadoAdjuntar.NoEntro("La foto no se pudo leer. Sigue guardada; avisa a soporte.")

        // El origen se pasa solo si la foto no estaba ya guardada (aunque fuera quitada).
        val agregada = try {
            c.visitas.agregarFoto(
                visitaId = destino,
                hallazgoId = null,
                bytes = cifrada,
                mime = "image/webp",
                ancho = sellada?.ancho,
                alto = sellada?.alto,
                origenAppId = if (guardada == null) origen else null,
            )
        } catch (e: VisitaNoEditable) {
            return@synchronized ResultadoAdjuntar.NoEntro(e.message ?: "Esa visita ya no está en captura.")
        } catch (e: IllegalArgumentException) {
            return@synchronized ResultadoAdjuntar.NoEntro(e.message ?: "La foto no se pudo agregar.")
        }
        // Antes de borrar la apartada se verifica que la foto quedó en esa visita; si no, se retiene.
        val quedo = c.base.fotoQueries.una(agregada.fotoId).executeAsOneOrNull()
        // The set-aside file is deleted only once the new row is confirmed in this visit and not
        // removed. Otherwise the file stays for another try.
        if (quedo == null || quedo.visita_id != destino || quedo.estado == "quitada") {
            return@synchronized ResultadoAdjuntar.NoEntro("La foto no quedó en esa visita; sigue guardada.")
        }
        c.archivosFotos.borrar(nombre)
        Log.i(TAG, "Foto apartada puesta en una visita por la persona")
        ResultadoAdjuntar.Entro
    }

    /** A dónde va una foto ya cifrada según dónde quedó su visita. */
    sealed interface DestinoSellada {
        data object Adjuntar : DestinoSellada
        data object Esperar : DestinoSellada
        data class Apartar(val motivo: String) : DestinoSellada
    }

    /**
     * Order matters. Another account's visit makes the photo wait rather than be set aside, so it
     * stays sealed for that account's session. A visit in NO_ENTREGADA still takes the photo even
     * when it is not editable, and a pending close is only checked after both of those.
     */
    internal fun destinoDeSellada(v: VisitaLocal?, usuario: String, cierrePendiente: Boolean): DestinoSellada = when {
        v == null -> DestinoSellada.Apartar("su visita no está en el teléfono")
        v.usuarioId != usuario -> DestinoSellada.Esperar
        v.editable -> DestinoSellada.Adjuntar
        // Una visita en «Capturas no entregadas» todavía recibe la foto.
        v.estado == EstadoLocal.NO_ENTREGADA -> DestinoSellada.Adjuntar
        cierrePendiente -> DestinoSellada.Esperar
        else -> DestinoSellada.Apartar("su visita ya se cerró")
    }

    /**
     * Aparta una foto cifrada (le antepone `huerfana__`), sin borrarla, para que la persona la
     * atienda.
     */
    private fun apartar(c: Contenedor, nombre: String, motivo: String) {
        // Idempotent. Setting aside twice does not stack prefixes.
        if (nombre.startsWith(PREFIJO_HUERFANA)) return // ya está apartada: nada que hacer
        Log.i(TAG, "Foto de la cámara apartada, sin borrarse ($motivo)")
        // If renaming fails, the file keeps its name and is evaluated again on the next pass.
        runCatching { c.archivosFotos.renombrar(nombre, PREFIJO_HUERFANA + nombre) }
            .onFailure { Log.w(TAG, "No se pudo apartar una foto (se queda como estaba): ${it.javaClass.simpleName}") }
    }

    /** Si el comando de cierre sigue en la cola sin subirse (subido_en = null). */
    private fun cierrePendiente(c: Contenedor, cierre: String?): Boolean {
        // No close command, or one missing from the queue, counts as not pending.
        if (cierre == null) return false
        val comando = c.base.outboxQueries.uno(cierre).executeAsOneOrNull()
        return comando != null && comando.subido_en == null
    }

    /** Etiquetas de ubicación que se quitan de un JPEG. */
    private val ETIQUETAS_GPS = listOf(
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD, ExifInterface.TAG_GPS_AREA_INFORMATION,
    )

    private fun quitarUbicacion(jpeg: File) {
        // EXIF failures are ignored. The file stays as it was.
        runCatching {
            val atributos = ExifInterface(jpeg)
            // A null value removes the tag from the EXIF.
            ETIQUETAS_GPS.forEach { atributos.setAttribute(it, null) }
            atributos.saveAttributes()
        }
    }

}
