package com.brivodex.acoply.campo.dominio.visita

import com.brivodex.acoply.campo.SinSesion
import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.Visita_local
import com.brivodex.acoply.campo.dominio.Huerta
import com.brivodex.acoply.campo.fotos.ArchivosFotosCifrados
import com.brivodex.acoply.campo.fotos.PoliticaFoto
import com.brivodex.acoply.campo.fotos.huellaHex
import com.brivodex.acoply.campo.red.jsonCampo
import com.brivodex.acoply.campo.sesion.GestorSesion
import com.brivodex.acoply.campo.sync.Capturas
import com.brivodex.acoply.campo.sync.encolarAvanceDeVisita
import com.brivodex.acoply.campo.util.GeneradorUuidV7
import com.brivodex.acoply.campo.util.Reloj
import com.brivodex.acoply.campo.util.iso
import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * El lado de escritura de las visitas: crearlas, tomarlas de la web, guardar su captura y sus
 * fotos, y cerrarlas. Lo que el servidor tiene que saber sale por el outbox como
 * `visita.crear`, `visita.tomar`, `visita.borrador`, `visita.completar` o `visita.soltar`.
 */
class CapturaDeVisitas(
    private val base: BaseCampo,
    private val capturas: Capturas,
    private val uuid: GeneradorUuidV7,
    private val reloj: Reloj,
    private val sesion: GestorSesion,
    private val archivos: ArchivosFotosCifrados,
) {
    private val q get() = base.visitaQueries

    /**
     * Crea la visita en el teléfono, ya tomada por él, y encola su `visita.crear`, cuyo
     * `client_uuid` es el id de la visita. Lanza SinSesion si no hay usuario.
     *
     * @return el id de la visita.
     */
    fun crear(huerta: Huerta, tipo: TipoVisita, objetivo: String): String {
        val usuario = sesion.estado.value.usuarioId ?: throw SinSesion()
        val id = uuid.nuevo()
        val ahora = reloj.ahora().iso()
        // El snapshot del lote sale de la huerta tal como está en el teléfono.
        val borrador = BorradorVisita(
            objetivo = objetivo,
            cropSnapshot = huerta.cultivo.orEmpty(),
            variedad = huerta.variedad.orEmpty(),
            areaSnapshotHa = Superficie.deHectareas(huerta.hectareas),
        )
        base.transaction {
            capturas.encolar(
                kind = "visita.crear",
                orgId = huerta.orgId,
                payload = buildJsonObject {
                    put("visit_id", id)
                    put("orchard_id", huerta.id)
                    put("visit_type", tipo.clave)
                    put("objetivo", objetivo)
                    put("borrador", borrador.aContrato())
                },
                resumen = "Visita nueva · ${huerta.nombre}",
                huertaId = huerta.id,
                clientUuid = id,
            )
            q.insertar(
                visita_id = id,
                org_id = huerta.orgId,
                huerta_id = huerta.id,
                usuario_id = usuario,
                tipo = tipo.clave,
                origen = "creada",
                borrador = borrador.aLocal().toString(),
                evidencias = "[]",
                // La toma de una visita creada aquí es su propio visita.crear.
                comando_toma_uuid = id,
                borrador_semilla = null,
                creada_en = ahora,
                actualizada_en = ahora,
            )
            q.anotarSecuenciaToma(id)
        }
        return id
    }

    /**
     * Toma la visita empezada en la web y encola su `visita.tomar`. El borrador del servidor
     * queda como semilla de la fusión de tres vías que hace [ConciliadorVisitas].
     *
     * Si la visita estaba [perdida] en este teléfono, lo capturado aquí se conserva y se
     * fusiona al conciliar; si no, la copia local empieza de lo que trae el servidor.
     *
     * @return el id de la visita.
     */
    fun tomar(remota: VisitaRemota, huerta: Huerta, perdida: Boolean): String {
        val usuario = sesion.estado.value.usuarioId ?: throw SinSesion()
        val ahora = reloj.ahora().iso()
        val semilla = remota.borrador?.toString()
        base.transaction {
            val comando = capturas.encolar(
                kind = "visita.tomar",
                orgId = remota.orgId,
                payload = buildJsonObject { put("visit_id", remota.id) },
                resumen = "Visita tomada · ${huerta.nombre}",
                huertaId = huerta.id,
            )
            val anterior = q.una(remota.id).executeAsOneOrNull()
            if (anterior != null) q.borrar(remota.id)
            if (perdida && anterior != null) {
                q.importar(
                    visita_id = anterior.visita_id,
                    org_id = anterior.org_id,
                    huerta_id = anterior.huerta_id,
                    usuario_id = usuario,
                    tipo = anterior.tipo,
                    origen = "tomada",
                    borrador = anterior.borrador,
                    evidencias = anterior.evidencias,
                    estado = EstadoLocal.CAPTURANDO.clave,
                    version = anterior.version,
                    version_encolada = anterior.version_encolada,
                    ultimo_borrador_uuid = anterior.ultimo_borrador_uuid,
                    comando_toma_uuid = comando,
                    borrador_semilla = semilla,
                    toma_conciliada = 0,
                    geo = null,
                    creada_en = anterior.creada_en,
                    actualizada_en = ahora,
                    cerrada_en = null,
                    comando_cierre_uuid = null,
                    secuencia_toma = null,
                )
            } else {
                q.insertar(
                    visita_id = remota.id,
                    org_id = remota.orgId,
                    huerta_id = huerta.id,
                    usuario_id = usuario,
                    tipo = remota.tipo,
                    origen = "tomada",
                    // Los ids de sus renglones son los mismos que usa la fusión para la semilla.
                    borrador = BorradorVisita.hidratar(remota.borrador, FusionDeBorradores.idsPorPosicion(remota.id))
                        .aLocal().toString(),
                    evidencias = JsonArray(remota.evidencias.map(::JsonPrimitive)).toString(),
                    comando_toma_uuid = comando,
                    borrador_semilla = semilla,
                    creada_en = ahora,
                    actualizada_en = ahora,
                )
            }
            q.anotarSecuenciaToma(remota.id)
        }
        return remota.id
    }

    /** La visita del teléfono, leída en el momento; null si no está. */
    fun visita(id: String): VisitaLocal? =
        q.una(id).executeAsOneOrNull()?.let { VisitaLocal.desde(it, uuid::nuevo) }

    /**
     * Guarda en el teléfono lo capturado. Cada guardado sube la versión; [guardarAvance] lo
     * encola después. Una visita que ya no captura no cambia.
     */
    fun guardar(visitaId: String, borrador: BorradorVisita) {
        val v = visita(visitaId) ?: return
        q.guardarBorrador(borrador.aLocal().toString(), rutas(v.evidencias), reloj.ahora().iso(), visitaId)
    }

    /** Encola como `visita.borrador` el avance de la visita que aún no salió. */
    fun guardarAvance(visitaId: String) = base.transaction {
        val f = q.una(visitaId).executeAsOneOrNull() ?: return@transaction
        if (f.estado == EstadoLocal.CAPTURANDO.clave && f.version > f.version_encolada) {
            encolarAvanceDeVisita(base, uuid, f)
        }
    }

    /** Encola el avance de todas las visitas en captura del usuario que lo tengan. */
    fun guardarAvances(usuarioId: String) = base.transaction {
        q.enCaptura(usuarioId).executeAsList()
            .filter { it.version > it.version_encolada }
            .forEach { encolarAvanceDeVisita(base, uuid, it) }
    }

    /** Completa la visita en el teléfono con el lugar del cierre, y encola `visita.completar`. */
    fun completar(visitaId: String, geo: Ubicacion?) =
        cerrar(visitaId, EstadoLocal.COMPLETADA, "visita.completar", geo)

    /** Devuelve la visita a la web con lo capturado, y encola `visita.soltar`. */
    fun soltar(visitaId: String) =
        cerrar(visitaId, EstadoLocal.SOLTADA, "visita.soltar", null)

    /**
     * Cierra la visita y encola su cierre, que lleva el borrador entero. Lanza
     * [VisitaNoEditable] si ya no está en captura.
     */
    private fun cerrar(visitaId: String, estado: EstadoLocal, kind: String, geo: Ubicacion?) = base.transaction {
        val v = visita(visitaId)?.takeIf { it.editable }
            ?: throw VisitaNoEditable("Esta visita ya no está en captura.")
        val comando = uuid.nuevo()
        q.cerrar(estado.clave, geo?.aJson()?.toString(), reloj.ahora().iso(), comando, visitaId)
        val nombre = nombreDeHuerta(base, v.huertaId) ?: "huerta"
        capturas.encolar(
            kind = kind,
            orgId = v.orgId,
            payload = payloadDeCierre(base, v.copy(geo = geo)),
            resumen = if (estado == EstadoLocal.COMPLETADA) "Visita completada · $nombre" else "Visita devuelta a la web · $nombre",
            huertaId = v.huertaId,
            gpsFixAt = geo?.fijadaEn?.let { Instant.parse(it) },
            clientUuid = comando,
        )
    }

    /**
     * Agrega una foto a la visita, o a su hallazgo [hallazgoId]: guarda el archivo cifrado, su
     * fila en la cola de subida y su ruta en el borrador. Una visita en «Capturas no
     * entregadas» todavía la recibe, sin que cuente como avance.
     *
     * Lanza [VisitaNoEditable] si la visita ya no recibe fotos, e [IllegalArgumentException]
     * si la foto no se admite.
     */
    fun agregarFoto(
        visitaId: String,
        hallazgoId: String?,
        bytes: ByteArray,
        mime: String,
        ancho: Int?,
        alto: Int?,
        origenAppId: String?,
    ): FotoAgregada {
        require(mime in PoliticaFoto.MIME_ADMITIDOS) { "Ese tipo de archivo no se admite." }
        require(bytes.size <= PoliticaFoto.MAX_BYTES) { "La foto pasa de 10 MB." }
        val v = visita(visitaId)?.takeIf { it.editable || it.estado == EstadoLocal.NO_ENTREGADA }
            ?: throw VisitaNoEditable("Esa visita ya no está en captura.")
        require(hallazgoId == null || v.borrador.hallazgo(hallazgoId) != null) { "Ese hallazgo ya no está en la visita." }
        val fotoId = uuid.nuevo()
        val ruta = PoliticaFoto.ruta(visitaId, fotoId, mime)
        require(PoliticaFoto.esRutaDeFotoDeVisita(visitaId, ruta)) { "La foto no tiene una ruta válida." }
        val archivo = ruta.substringAfterLast('/')
        val sha256 = huellaHex(bytes)
        val borrador = hallazgoId?.let { h -> v.borrador.conHallazgo(h) { it.copy(evidencias = it.evidencias + ruta) } }
            ?: v.borrador
        val evidencias = if (hallazgoId == null) v.evidencias + ruta else v.evidencias
        archivos.guardar(archivo, bytes)
        base.transaction {
            base.fotoQueries.insertar(
                foto_id = fotoId,
                org_id = v.orgId,
                visita_id = visitaId,
                hallazgo_uuid = hallazgoId,
                usuario_id = v.usuarioId,
                ruta = ruta,
                archivo = archivo,
                mime = mime,
                bytes = bytes.size.toLong(),
                sha256 = sha256,
                ancho = ancho?.toLong(),
                alto = alto?.toLong(),
                creada_en = reloj.ahora().iso(),
                origen = origenAppId,
            )
            if (v.editable) {
                q.guardarBorrador(borrador.aLocal().toString(), rutas(evidencias), reloj.ahora().iso(), visitaId)
            } else {
                q.anotarCapturaNoEntregada(borrador.aLocal().toString(), rutas(evidencias), visitaId)
            }
        }
        return FotoAgregada(fotoId, ruta, sha256)
    }

    /** Guarda la nota de la foto; la visita queda con avance para que la nota viaje. */
    fun describirFoto(fotoId: String, descripcion: String, etiqueta: String) = base.transaction {
        val foto = base.fotoQueries.una(fotoId).executeAsOneOrNull() ?: return@transaction
        base.fotoQueries.describir(descripcion, etiqueta, fotoId)
        q.tocar(reloj.ahora().iso(), foto.visita_id)
    }

    /**
     * Quita la foto de la visita: su ruta sale del borrador y su fila queda como quitada.
     * Lanza [VisitaNoEditable] si la visita ya no está en captura.
     */
    fun quitarFoto(fotoId: String) = base.transaction {
        val foto = base.fotoQueries.una(fotoId).executeAsOneOrNull() ?: return@transaction
        val v = visita(foto.visita_id)?.takeIf { it.editable }
            ?: throw VisitaNoEditable("Esta visita ya no está en captura.")
        val borrador = v.borrador.copy(hallazgos = v.borrador.hallazgos.map { it.copy(evidencias = it.evidencias - foto.ruta) })
        q.guardarBorrador(borrador.aLocal().toString(), rutas(v.evidencias - foto.ruta), reloj.ahora().iso(), v.id)
        base.fotoQueries.quitar(fotoId)
    }

    companion object {
        /**
         * Con el cierre de la visita aún sin subir, le pone el borrador de ahora a su
         * payload. Un cierre ya subido, o una visita sin cierre, quedan como están.
         */
        fun actualizarCierrePendiente(base: BaseCampo, v: Visita_local, uuid: GeneradorUuidV7) {
            val cierre = v.comando_cierre_uuid ?: return
            base.outboxQueries.actualizarPayload(
                payloadDeCierre(base, VisitaLocal.desde(v, uuid::nuevo)).toString(),
                cierre,
            )
        }

        /**
         * El payload del avance de la visita: su borrador, sus evidencias y sus fotos con su
         * huella, que el servidor cruza por ruta.
         */
        fun payloadDeAvance(base: BaseCampo, v: VisitaLocal): JsonObject = buildJsonObject {
            put("visit_id", v.id)
            put("borrador", v.borrador.aContrato())
            putJsonArray("evidencias") { v.evidencias.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("fotos") {
                base.fotoQueries.deVisita(v.id).executeAsList().forEach { f ->
                    addJsonObject {
                        put("ruta", f.ruta)
                        put("sha256", f.sha256)
                        put("descripcion", f.descripcion)
                        put("etiqueta", f.etiqueta)
                    }
                }
            }
        }

        /** El payload del cierre: el avance entero y, si lo hay, el lugar donde se cerró. */
        private fun payloadDeCierre(base: BaseCampo, v: VisitaLocal): JsonObject =
            JsonObject(payloadDeAvance(base, v) + listOfNotNull(v.geo?.let { "geo" to it.aGeoDelContrato() }))

        fun resumenDeAvance(nombreHuerta: String?): String =
            "Avance de visita · ${nombreHuerta ?: "huerta"}"

        /** El nombre de la huerta en el conjunto de trabajo, o null si no está. */
        fun nombreDeHuerta(base: BaseCampo, huertaId: String): String? =
            base.conjuntoTrabajoQueries.una("huertas", huertaId).executeAsOneOrNull()
                ?.let { Huerta.desde(jsonCampo.parseToJsonElement(it.fila).jsonObject)?.nombre }

        /** Las rutas como el arreglo JSON que guarda la base. */
        private fun rutas(lista: List<String>): String = JsonArray(lista.map(::JsonPrimitive)).toString()
    }
}
