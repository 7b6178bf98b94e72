package com.brivodex.acoply.campo.visita

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivodex.acoply.campo.Contenedor
import com.brivodex.acoply.campo.dominio.sonda.DestinoLectura
import com.brivodex.acoply.campo.dominio.sonda.ErrorProtocolo
import com.brivodex.acoply.campo.dominio.sonda.Estabilidad
import com.brivodex.acoply.campo.dominio.sonda.LecturasDeVisita
import com.brivodex.acoply.campo.dominio.sonda.MetodoNpk
import com.brivodex.acoply.campo.dominio.sonda.OrigenLectura
import com.brivodex.acoply.campo.dominio.sonda.ResultadoRegistro
import com.brivodex.acoply.campo.dominio.sonda.SondaRegistrada
import com.brivodex.acoply.campo.dominio.sonda.The01888
import com.brivodex.acoply.campo.dominio.sonda.TramaSonda
import com.brivodex.acoply.campo.dominio.sonda.VariableSonda
import com.brivodex.acoply.campo.dominio.sonda.isoConMilisegundos
import com.brivodex.acoply.campo.dominio.visita.BorradorVisita
import com.brivodex.acoply.campo.dominio.visita.HallazgoBorrador
import com.brivodex.acoply.campo.dominio.visita.Situacion
import com.brivodex.acoply.campo.dominio.visita.TareaBorrador
import com.brivodex.acoply.campo.dominio.visita.VisitaLocal
import com.brivodex.acoply.campo.dominio.visita.VisitaNoEditable
import com.brivodex.acoply.campo.fotos.CompresorFoto
import com.brivodex.acoply.campo.fotos.FotosDeCamara
import com.brivodex.acoply.campo.sync.ProgramadorSync
import com.brivodex.acoply.campo.ubicacion.Ubicador
import com.brivodex.acoply.sonda.ErrorSonda
import com.brivodex.acoply.sonda.LectorSonda
import com.brivodex.acoply.sonda.LectorSondaUsb
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * La visita que se captura: lo que sus pantallas leen de ella y lo que le escriben.
 *
 * Cada escritura lee la visita de la base y la guarda, una tras otra en el orden en que se
 * pidieron, fuera del hilo principal y en el alcance de la app: lo pedido se guarda aunque la
 * pantalla ya se haya ido.
 */
class VisitaViewModel(
    private val aplicacion: Application,
    private val contenedor: Contenedor,
    val visitaId: String,
    private val avisar: (String) -> Unit,
) : ViewModel() {

    private val repo = contenedor.repoVisitas

    /** Una escritura a la vez, en el orden en que llegan. */
    private val escritor = Dispatchers.IO.limitedParallelism(1)

    private val ubicador by lazy { Ubicador(aplicacion) }
    private val lecturas by lazy {
        LecturasDeVisita(contenedor.capturas, repo.uuid, contenedor.reloj)
    }
    private val lector: LectorSonda by lazy { LectorSondaUsb(aplicacion) }

    val visita: StateFlow<VisitaLocal?> =
        repo.visita(visitaId).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val situacion: StateFlow<Situacion?> =
        repo.situacion(visitaId).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** El paso de la captura en pantalla: se conserva al ir a un hallazgo, a la mezcla o al suelo y volver. */
    var paso by mutableIntStateOf(0)

    private val _fotosEnProceso = MutableStateFlow(0)

    /** Fotos que se están comprimiendo, cifrando o agregando a la visita. */
    val fotosEnProceso: StateFlow<Int> = _fotosEnProceso.asStateFlow()

    private val _sonda = MutableStateFlow<Estabilidad.Evaluacion?>(null)

    /** Cómo va la lectura de la sonda USB en curso; null antes de la primera muestra. */
    val sonda: StateFlow<Estabilidad.Evaluacion?> = _sonda.asStateFlow()

    private fun escribir(bloque: () -> Unit) = contenedor.alcanceApp.launch(escritor) {
        try {
            bloque()
        } catch (e: VisitaNoEditable) {
            avisar(e.message ?: "Esta visita ya no está en captura.")
        } catch (e: Exception) {
            avisar("No se pudo guardar el cambio. Inténtalo otra vez.")
        }
    }

    // ----- Captura -----

    /** Cambia el borrador de la visita tal como está guardado ahora. */
    fun editar(cambio: (BorradorVisita) -> BorradorVisita) = escribir {
        val v = contenedor.visitas.visita(visitaId) ?: return@escribir
        contenedor.visitas.guardar(visitaId, cambio(v.borrador))
    }

    fun agregarTarea(titulo: String = "", detalle: String = "") =
        editar { it.copy(tareas = it.tareas + TareaBorrador(repo.uuid.nuevo(), titulo = titulo, detalle = detalle)) }

    fun quitarTarea(uuid: String) =
        editar { b -> b.copy(tareas = b.tareas.filterNot { it.clientUuid == uuid }) }

    /** Agrega un hallazgo vacío y devuelve su uuid, para abrirlo. */
    fun agregarHallazgo(): String {
        val uuid = repo.uuid.nuevo()
        editar { it.copy(hallazgos = it.hallazgos + HallazgoBorrador(uuid)) }
        return uuid
    }

    /** Encola como `visita.borrador` lo capturado que aún no salió. */
    fun guardarAvance() {
        escribir { contenedor.visitas.guardarAvance(visitaId) }
    }

    /** Anota en el hallazgo dónde está el teléfono; sin ubicación, lo avisa. */
    suspend fun anotarUbicacion(hallazgoUuid: String) {
        val aqui = ubicador.actual()
        if (aqui == null) {
            avisar("No se pudo tomar la ubicación. Revisa que la ubicación del teléfono esté encendida.")
            return
        }
        editar { b -> b.conHallazgo(hallazgoUuid) { it.copy(ubicacion = aqui) } }.join()
    }

    /** Completa la visita con el lugar donde se cierra, si el teléfono lo sabe. */
    suspend fun completar(): Boolean {
        val aqui = ubicador.actual()
        return cerrar { contenedor.visitas.completar(visitaId, aqui) }
    }

    /** Devuelve la visita a la web para terminarla allá. */
    suspend fun soltar(): Boolean = cerrar { contenedor.visitas.soltar(visitaId) }

    private suspend fun cerrar(bloque: () -> Unit): Boolean {
        val hecho = withContext(escritor) {
            contenedor.visitas.guardarAvance(visitaId)
            runCatching(bloque)
        }
        hecho.onFailure { avisar(it.message ?: "No se pudo cerrar la visita. Inténtalo otra vez.") }
            .onSuccess { ProgramadorSync.alVolverLaRed(aplicacion) }
        return hecho.isSuccess
    }

    // ----- Fotos -----

    /**
     * La foto recién tomada: se cifra con su destino en el nombre y de ahí entra a la visita,
     * como las que recupera [FotosDeCamara]. El hallazgo ya viaja en el nombre del archivo.
     */
    fun guardarFotoDeCamara(destino: File, hallazgo: String?) {
        _fotosEnProceso.update { it + 1 }
        contenedor.alcanceApp.launch(Dispatchers.IO) {
            try {
                FotosDeCamara.sellar(contenedor, destino)
                withContext(escritor) { FotosDeCamara.adjuntarSelladas(contenedor) }
            } catch (e: CompresorFoto.FotoIlegible) {
                destino.delete()
                avisar("La foto no se pudo leer. Tómala otra vez.")
            } catch (e: Exception) {
                avisar("La foto quedó guardada en el teléfono y entra a la visita en cuanto se pueda.")
            } finally {
                _fotosEnProceso.update { it - 1 }
            }
        }
    }

    fun guardarFotosDeGaleria(uris: List<Uri>, hallazgo: String?) {
        _fotosEnProceso.update { it + uris.size }
        contenedor.alcanceApp.launch(Dispatchers.IO) {
            var fallidas = 0
            for (uri in uris) {
                try {
                    val foto = contenedor.compresor.desdeUri(aplicacion.contentResolver, uri)
                    withContext(escritor) {
                        contenedor.visitas.agregarFoto(visitaId, hallazgo, foto.bytes, foto.mime, foto.ancho, foto.alto, origenAppId = null)
                    }
                } catch (e: Exception) {
                    fallidas++
                } finally {
                    _fotosEnProceso.update { it - 1 }
                }
            }
            if (fallidas > 0) avisar("${if (fallidas == 1) "Una foto" else "$fallidas fotos"} de la galería no se pudieron agregar.")
        }
    }

    /** La etiqueta o la descripción de la foto; lo que no se pasa queda como está. */
    fun describirFoto(fotoId: String, descripcion: String? = null, etiqueta: String? = null) = escribir {
        val f = contenedor.base.fotoQueries.una(fotoId).executeAsOneOrNull() ?: return@escribir
        contenedor.visitas.describirFoto(fotoId, descripcion ?: f.descripcion, etiqueta ?: f.etiqueta)
    }

    fun quitarFoto(fotoId: String) = escribir { contenedor.visitas.quitarFoto(fotoId) }

    /** Vuelve a la cola de subida una foto detenida. */
    fun reanudarFoto(fotoId: String) = escribir { contenedor.base.fotoQueries.reanudar(fotoId) }

    // ----- Suelo -----

    /**
     * Registra la lectura en la visita, con la calibración de [sonda] y los umbrales de la
     * organización. Devuelve si quedó encolada; si no, avisa por qué.
     */
    suspend fun registrarLectura(
        trama: TramaSonda,
        sonda: SondaRegistrada?,
        cultivo: String,
        nombreHuerta: String,
        nota: String? = null,
    ): Boolean {
        val resultado = withContext(escritor) {
            runCatching {
                val v = contenedor.visitas.visita(visitaId) ?: throw VisitaNoEditable("Esta visita ya no está en el teléfono.")
                val destino = DestinoLectura(v.orgId, v.huertaId, visitaId, cultivo, nombreHuerta)
                lecturas.registrar(destino, trama, sonda, repo.calibraciones(v.orgId), repo.umbrales(v.orgId), nota)
            }
        }
        return when (val r = resultado.getOrElse { avisar(it.message ?: "No se pudo guardar la lectura."); return false }) {
            is ResultadoRegistro.Encolada -> {
                avisar("Lectura guardada" + (r.lectura.razonValidacion.firstOrNull()?.let { ": $it" } ?: "."))
                true
            }
            is ResultadoRegistro.SinLectura -> {
                avisar(r.notas.firstOrNull() ?: "La lectura no trae ningún valor que se pueda guardar.")
                false
            }
        }
    }

    /** Si hay una sonda USB conectada al teléfono. */
    fun haySonda(): Boolean = runCatching { lector.conectadas().isNotEmpty() }.getOrDefault(false)

    /**
     * Lee la sonda USB cada [Estabilidad.PERIODO_POLL_MS] hasta que la ventana se estabiliza (o
     * no converge) y registra la mediana de la ventana. Devuelve si quedó encolada.
     */
    suspend fun leerSonda(cultivo: String, nombreHuerta: String, profundidadCm: Double?, punto: String?): Boolean {
        _sonda.value = null
        val leida = try {
            withContext(Dispatchers.IO) { muestrear(profundidadCm, punto) }
        } catch (e: ErrorSonda) {
            avisar(e.message ?: "No se pudo leer la sonda.")
            return false
        } catch (e: ErrorProtocolo) {
            avisar(e.message ?: "La sonda respondió algo que no se entiende.")
            return false
        }
        return registrarLectura(leida.trama, leida.sonda, cultivo, nombreHuerta, leida.nota)
    }

    private class LeidaDeSonda(val trama: TramaSonda, val sonda: SondaRegistrada?, val nota: String)

    private suspend fun muestrear(profundidadCm: Double?, punto: String?): LeidaDeSonda {
        val v = contenedor.visitas.visita(visitaId) ?: throw ErrorSonda("Esta visita ya no está en el teléfono.")
        if (lector.conectadas().isEmpty()) throw ErrorSonda("Conecta la sonda al teléfono.")
        val serie = runCatching { lector.serie() }.getOrNull()
        val registrada = repo.sondas(v.orgId).firstOrNull { it.serie == serie }
        val muestras = mutableListOf<Estabilidad.Muestra>()
        while (true) {
            val trama = lector.intercambiar(The01888.tramaLectura())
            val ahora = contenedor.reloj.ahora().toEpochMilliseconds()
            // Una trama que no pasa su CRC no entra a la ventana.
            if (The01888.crcValido(trama)) muestras += Estabilidad.Muestra(ahora, The01888.aValores(trama))
            val e = Estabilidad.evaluar(muestras, ahora)
            _sonda.value = e
            if (e.estado == Estabilidad.Estado.ESTABLE || e.estado == Estabilidad.Estado.SIN_CONVERGER) {
                val valores = Estabilidad.valoresDeLaVentana(muestras, ahora)
                val npk = listOf(VariableSonda.NITROGENO, VariableSonda.FOSFORO, VariableSonda.POTASIO).any { it in valores }
                return LeidaDeSonda(
                    TramaSonda(
                        capturadaEn = isoConMilisegundos(ahora),
                        valores = valores,
                        payload = LecturasDeVisita.crudoDeSonda(The01888.aHex(trama), The01888.crcValido(trama), Estabilidad.traza(muestras, ahora, e)),
                        origen = OrigenLectura.SONDA,
                        profundidadCm = profundidadCm,
                        punto = punto,
                        metodoNpk = if (npk) MetodoNpk.SONDA_ISE else null,
                    ),
                    registrada,
                    LecturasDeVisita.notaDeCapturaEnVisita(LecturasDeVisita.etiquetaDeSonda(registrada, serie), e),
                )
            }
            delay(Estabilidad.PERIODO_POLL_MS)
        }
    }
}
