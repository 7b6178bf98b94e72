package com.brivodex.acoply.campo.fotos

import com.brivodex.acoply.campo.ErrorDelServidor
import com.brivodex.acoply.campo.ErrorTransitorio
import com.brivodex.acoply.campo.LlaveIlegible
import com.brivodex.acoply.campo.NoAutorizado
import com.brivodex.acoply.campo.SesionCambiada
import com.brivodex.acoply.campo.SesionVencida
import com.brivodex.acoply.campo.SinSesion
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Foto_local
import com.brivodex.acoply.campo.dominio.PermisosDeCampo
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.sync.CapturasNoEntregadas
import com.brivodex.acoply.campo.util.Reloj
import com.brivodex.acoply.campo.util.iso

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Vacía la cola de fotos (`foto_local`) hacia Storage por TUS. Cada foto se
 * sella con su huella `sha256` y no pasa de 10 MB.
 */
class SubidorFotos(
  private val base: BaseCampo,
  private val tus: ServidorTus,
  private val archivos: ArchivosFotosCifrados,
  private val sesion: GestorSesion,
  private val reloj: Reloj,
  private val maxIntentos: Int = 5,
  private val tamTrozo: Int = 6 * 1024 * 1024,
  private val lote: Long = 200,
  /**
   * Cuánto se conserva el archivo local de una foto ya subida antes de
   * borrarlo del teléfono.
   */
  private val retencion: Duration = 14.days,
) {
  /** Resultado de una corrida. */
  data class Resumen(
    val subidas: Int = 0,
    val conError: Int = 0,
    val detenidas: Int = 0,
    /** Fotos pendientes que no se subieron porque su org está en solo lectura. */
    val enSoloLectura: Long = 0,
    val detenidaPor: String? = null,
  )

  /** Una sola corrida a la vez; se ve por [enCurso]. */
  private val candado = Mutex()
  private val _enCurso = MutableStateFlow(false)
  /** Si hay una corrida subiendo fotos ahora. */
  val enCurso: StateFlow<Boolean> = _enCurso.asStateFlow()

  /** Libera, en una transacción, los archivos de fotos sin dueño. Devuelve cuántos. */
  fun liberarArchivosSinDueno(): Int =
    base.transactionWithResult { liberarArchivosSinDueno(base, archivos) }

  suspend fun subirPendientes(): Resumen = candado.withLock {
    // Set inside the lock, so it is true only while one run holds it; `finally` resets it even on
    // error or cancellation.
    _enCurso.value = true
    try {
      vuelta()
    } finally {
      _enCurso.value = false
    }
  }

  private suspend fun vuelta(): Resumen {
    // With no user in the session, the queue is not touched.
    val usuarioId = sesion.estado.value.usuarioId ?: return Resumen(detenidaPor = "sin sesión")
    var subidas = 0
    var conError = 0
    var detenidas = 0
    var enSoloLectura = 0L
    // Las que ya fallaron en esta misma corrida no se vuelven a sacar.
    val fallados = LinkedHashSet<String>()
    // En una org en solo lectura la foto no sale: queda en el teléfono y se
    // cuenta en `enSoloLectura`.
    val orgsSoloLectura = PermisosDeCampo(base).orgsEnSoloLectura().toList()
    if (orgsSoloLectura.isNotEmpty()) {
      // Counted once at the start of the run.
      enSoloLectura = base.fotoQueries.contarEnSoloLectura(usuarioId, orgsSoloLectura).executeAsOne()
    }
    // Las capturas tardías se recogen antes de sacar el primer lote.
    CapturasNoEntregadas(base, reloj).recogerTardios(usuarioId)
    while (true) {
      // Pendientes fuera de las orgs en solo lectura, sin las que ya fallaron.
      val fotos = base.fotoQueries.pendientesFueraDe(usuarioId, orgsSoloLectura, lote).executeAsList()
        .filter { it.foto_id !in fallados }
      if (fotos.isEmpty()) break
      for (foto in fotos) {
        try {
          subir(foto)
          subidas++
        } catch (cancelada: CancellationException) {
          throw cancelada
        } catch (error: ErrorTransitorio) {
          // Sin red no cuenta un reintento: la corrida para aquí.
          base.fotoQueries.anotarSinRed("sin red: ${error.message}", iso(reloj.ahora()), foto.foto_id)
          // A network failure does not call `anotarIntento`, so the attempt count stays the same.
          return Resumen(subidas, conError, detenidas, enSoloLectura, "sin red")
        } catch (error: LlaveIlegible) {
          return Resumen(subidas, conError, detenidas, enSoloLectura, "llave ilegible")
        } catch (error: SesionVencida) {
          return Resumen(subidas, conError, detenidas, enSoloLectura, "sesión vencida")
        } catch (error: SesionCambiada) {
          return Resumen(subidas, conError, detenidas, enSoloLectura, "cambió la cuenta")
        } catch (error: SinSesion) {
          return Resumen(subidas, conError, detenidas, enSoloLectura, "sin sesión")
        } catch (error: NoAutorizado) {
          // Llega tras reintentar con el token refrescado: no se consume la cola.
          return Resumen(subidas, conError, detenidas, enSoloLectura, "Storage no aceptó la sesión (401)")
        } catch (error: ErrorDeFoto) {
          fallados += foto.foto_id
          val intentos = foto.intentos + 1
          // Example: with `maxIntentos` 5, a photo at 4 attempts reaches 5 and is stopped.
          val detener = error.definitivo || intentos >= maxIntentos
          val ahora = iso(reloj.ahora())
          // Las dos escrituras o ninguna.
          base.transaction {
            base.fotoQueries.anotarIntento(error.message, ahora, foto.foto_id)
            if (detener) {
              base.fotoQueries.detener(error.message, ahora, foto.foto_id)
              detenidas++
            } else {
              conError++
            }
          }
        }
      }
    }
    // Reached only when the queue is empty; any early return skips the purge.
    purgar(usuarioId)
    return Resumen(subidas, conError, detenidas, enSoloLectura)
  }

  /**
   * Sube UNA foto. Cada falla sale como [ErrorDeFoto]; `definitivo` dice si
   * reintentarla no sirve.
   */
  private suspend fun subir(foto: Foto_local) {
    val bytes = archivos.leer(foto.archivo)
      ?: throw ErrorDeFoto("El archivo de la foto ya no está en el teléfono.", definitivo = true)
    // Lo que se va a subir tiene que coincidir con la huella registrada.
    val huella = huellaHex(bytes)
    if (huella != foto.sha256) {
      // Definitivo: con el mismo archivo el siguiente intento sale igual.
      throw ErrorDeFoto("El archivo de la foto no coincide con su huella.", definitivo = true)
    }
    // 10 × 1024 × 1024 = 10,485,760 bytes.
    if (bytes.size > PoliticaFoto.MAX_BYTES) {
      // Definitivo: el tamaño no cambia entre un intento y el siguiente.
      throw ErrorDeFoto("La foto pesa más de 10 MB.", definitivo = true)
    }

    val modo = try {
      subirBytes(foto, bytes)
      CONFIRMADA_POR_TUS
    } catch (error: ErrorDeFoto) {
      // Solo si Storage niega el acceso: puede que esta misma foto ya esté en
      // su ruta (una corrida anterior la subió sin llegar a marcarla).
      if (!error.accesoNegado) throw error
      if (!yaEstaEnStorage(foto, bytes.size.toLong())) throw error
      // Marked as confirmed by hash, so the purge later deletes it without asking Storage again.
      CONFIRMADA_POR_HUELLA
    }

    base.fotoQueries.marcarSubida(iso(reloj.ahora()), modo, foto.foto_id)
  }

  /** Si Storage ya tiene justo esta foto en su ruta. Si rechaza la consulta: no. */
  private suspend fun yaEstaEnStorage(foto: Foto_local, largo: Long): Boolean {
    // A failed lookup counts as "not there", so the original upload error is rethrown.
    val objeto = try {
      conToken(foto.usuario_id) { tus.enStorage(it, PoliticaFoto.BUCKET, PoliticaFoto.objeto(foto.org_id, foto.ruta)) }
    } catch (_: ErrorDeFoto) {
      return false
    }
    return objeto?.esLaFoto(foto.sha256, largo) ?: false
  }

  private suspend fun subirBytes(foto: Foto_local, bytes: ByteArray) {
    val usuario = foto.usuario_id
    // Una subida a medias con la URL guardada se retoma: se pregunta cuánto
    // hay y se sigue desde ahí. Si el servidor ya no la conoce, se crea otra
    // desde 0.
    var url: String? = null
    var offset = 0L
    // Only a non-null offset from the server keeps the saved URL; otherwise `url` stays null and a
    // new upload is created.
    foto.tus_url?.let { guardada ->
      conToken(usuario) { tus.desplazamiento(it, guardada) }?.let {
        url = guardada
        offset = it
      }
    }

    var reinicios = 0
    while (true) {
      // A new upload URL is saved before any bytes go out, so a later run can resume it through
      // `tus_url`; offset restarts at 0.
      val cual = url ?: conToken(usuario) { tus.crear(it, objetoDe(foto, bytes.size.toLong())) }
        .also {
          url = it
          offset = 0
          base.fotoQueries.guardarUrlTus(it, foto.foto_id)
        }

      try {
        while (offset < bytes.size) {
          // `offset` is below `bytes.size`, an Int, so this conversion does not overflow.
          val desde = offset.toInt()
          // Example: 6 MiB chunks on a 10 MiB file send bytes 0..6291456, then 6291456..10485760.
          val hasta = minOf(bytes.size.toLong(), offset + tamTrozo).toInt()
          offset = conToken(usuario) { tus.enviar(it, cual, offset, bytes.copyOfRange(desde, hasta)) }
          // The loop advances only by what the server reports; a reply at or below `desde` would
          // resend the same chunk forever.
          if (offset <= desde) {
            // Si Storage no avanza, no se sigue mandando lo mismo.
            throw ErrorDeFoto("Storage no avanzó la subida.", definitivo = false)
          }
        }
        return
      } catch (caducada: SubidaCaducada) {
        // La subida caducó en Storage: se pide una nueva y el archivo va desde
        // 0. Se acota para no pedir una nueva sin fin.
        if (++reinicios > 2) {
          throw ErrorDeFoto("La subida caducó varias veces.", definitivo = false)
        }
        url = null
      } catch (desplazamiento: DesplazamientoDistinto) {
        // Storage discrepa en cuánto recibió: se le pregunta y se sigue desde
        // ahí; si ya no conoce la subida, se crea otra.
        if (++reinicios > 2) {
          throw ErrorDeFoto("Storage no acepta el desplazamiento.", definitivo = false)
        }
        // A null offset means Storage no longer knows the upload; `url = null` makes the next pass
        // create a new one.
        offset = conToken(usuario) { tus.desplazamiento(it, cual) }
          ?: run {
            url = null
            0L
          }
      }
    }
  }

  private fun objetoDe(foto: Foto_local, largo: Long): ObjetoTus {
    val metadatos = buildJsonObject {
      put("sha256", foto.sha256)
      // The local `foto_id` goes as the client identifier.
      put("client_uuid", foto.foto_id)
      put("visit_id", foto.visita_id)
      // Solo cuando la foto va ligada a un hallazgo.
      foto.hallazgo_uuid?.let { put("hallazgo_client_uuid", it) }
    }
    return ObjetoTus(PoliticaFoto.BUCKET, PoliticaFoto.objeto(foto.org_id, foto.ruta), foto.mime, largo, metadatos)
  }

  /**
   * Llama con el token vigente; ante un 401 refresca el token y reintenta una
   * vez. Un rechazo del servidor sale como [ErrorDeFoto].
   */
  private suspend fun <T> conToken(usuario: String, llamada: suspend (String) -> T): T {
    val token = sesion.tokenVigente(usuario)
    return try {
      try {
        llamada(token)
      } catch (error: NoAutorizado) {
        // Only one refresh: a second 401 is not caught here and leaves as `NoAutorizado`.
        llamada(sesion.refrescarTrasRechazo(token, usuario))
      }
    } catch (error: ErrorDelServidor) {
      throw ErrorDeFoto(
        "Storage rechazó la foto (HTTP ${error.estado}): ${error.cuerpo.take(160)}",
        definitivo = false,
        accesoNegado = accesoNegado(error),
      )
    }
  }

  /**
   * Borra del teléfono el archivo y la fila de las fotos subidas antes de
   * [retencion], una vez confirmadas por huella en Storage.
   */
  private suspend fun purgar(usuario: String) {
    val limite = iso(reloj.ahora().minus(retencion))
    for (foto in base.fotoQueries.subidasAntesDe(limite).executeAsList()) {
      // Las no confirmadas por huella solo se comprueban si son de este usuario.
      val seConfirmo = when (foto.subida_confirmada) {
        CONFIRMADA_POR_HUELLA -> true
        else ->
          foto.usuario_id == usuario && confirmarPorHuella(foto)
      }
      if (!seConfirmo) continue
      // The file goes before the row; if deletion stops in between, the row remains.
      archivos.borrar(foto.archivo)
      base.fotoQueries.borrarFila(foto.foto_id)
    }
  }

  /**
   * Comprueba en Storage que la foto está en su ruta con su huella y tamaño.
   * Si está, la marca confirmada por huella; si no, la anota como no subida.
   */
  private suspend fun confirmarPorHuella(f: Foto_local): Boolean {
    val objeto = try {
      conToken(f.usuario_id) { tus.enStorage(it, PoliticaFoto.BUCKET, PoliticaFoto.objeto(f.org_id, f.ruta)) }
    } catch (cancelada: CancellationException) {
      // La cancelación no se traga.
      throw cancelada
    } catch (error: ErrorDeFoto) {
      return false
    } catch (error: Exception) {
      return false
    }
    if (objeto != null && objeto.esLaFoto(f.sha256, f.bytes)) {
      base.fotoQueries.confirmarPorHuella(f.foto_id)
      return true
    }
    val motivo = if (objeto == null) {
      "Storage no tiene esta foto: se vuelve a subir."
    } else {
      "En la ruta de esta foto hay otro archivo en Storage."
    }
    // The photo is recorded as not uploaded, with the reason, and this returns false.
    base.fotoQueries.noEstabaSubida(motivo, iso(reloj.ahora()), f.foto_id)
    return false
  }

  private class ErrorDeFoto(
    override val message: String,
    /** Si reintentarla no sirve. */
    val definitivo: Boolean,
    val accesoNegado: Boolean = false,
  ) : Exception(message)

  private companion object {
    /** Valores de `subida_confirmada`: por TUS o por huella. */
    const val CONFIRMADA_POR_TUS = "tus"
    /**
     * Stored in `subida_confirmada`; the purge uses this value to skip the Storage check.
     */
    const val CONFIRMADA_POR_HUELLA = "huella"
  }
}
