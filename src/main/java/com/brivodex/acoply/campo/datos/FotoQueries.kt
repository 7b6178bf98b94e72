/*
 * Reads and writes the local photo table foto_local through one SqlDriver. Reads return Query
 * objects that run their SQL only when executed, and they run again for listeners when the tables
 * they watch change. Each full-row read maps 27 cursor columns, in a fixed order, into either a
 * caller mapper or Foto_local. Every write runs one statement and then notifies foto_local
 * listeners, so open queries on that table refresh. Most writes move a row between the estado
 * values pendiente, detenida, por_revisar, apartada, subida and quitada, and they guard on the
 * current estado, so a call on a row in the wrong state changes nothing and reports zero rows.
 */
package com.brivodex.acoply.campo.datos

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl to get the driver's transactions and notifyQueries. All photo state lives
 * in the database, and the class keeps no cache of its own.
 */
public class FotoQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 26 follow the SELECT list in UnaQuery. Each column the mapper declares
   * non-null is read with !!, so a NULL stored in one of them throws NullPointerException at
   * mapping time. The same 27-column mapping repeats in every full-row reader below, so adding or
   * reordering a column means changing the SQL and each of these mappers together.
   */
  public fun <T : Any> una(foto_id: String, mapper: (
    foto_id: String,
    org_id: String,
    visita_id: String,
    hallazgo_uuid: String?,
    usuario_id: String,
    ruta: String,
    archivo: String,
    mime: String,
    bytes: Long,
    sha256: String,
    descripcion: String,
    etiqueta: String,
    nota_propia: Long,
    sha256_servidor: String?,
    huella_rechazada: Long,
    ancho: Long?,
    alto: Long?,
    estado: String,
    tus_url: String?,
    intentos: Long,
    ultimo_error: String?,
    ultimo_intento: String?,
    creada_en: String,
    subida_en: String?,
    origen: String?,
    subida_confirmada: String?,
    estado_previo: String?,
  ) -> T): Query<T> = UnaQuery(foto_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26)
    )
  }

  /**
   * Builds Foto_local from the same 27 values in the same order the cursor yields them.
   */
  public fun una(foto_id: String): Query<Foto_local> = una(foto_id, ::Foto_local)

  /**
   * Accepts a null origen. PorOrigenQuery switches the comparison so that null matches rows whose
   * origen is NULL, instead of matching nothing.
   */
  public fun <T : Any> porOrigen(origen: String?, mapper: (
    foto_id: String,
    org_id: String,
    visita_id: String,
    hallazgo_uuid: String?,
    usuario_id: String,
    ruta: String,
    archivo: String,
    mime: String,
    bytes: Long,
    sha256: String,
    descripcion: String,
    etiqueta: String,
    nota_propia: Long,
    sha256_servidor: String?,
    huella_rechazada: Long,
    ancho: Long?,
    alto: Long?,
    estado: String,
    tus_url: String?,
    intentos: Long,
    ultimo_error: String?,
    ultimo_intento: String?,
    creada_en: String,
    subida_en: String?,
    origen: String?,
    subida_confirmada: String?,
    estado_previo: String?,
  ) -> T): Query<T> = PorOrigenQuery(origen) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26)
    )
  }

  /**
   * Passes the Foto_local constructor as the mapper.
   */
  public fun porOrigen(origen: String?): Query<Foto_local> = porOrigen(origen, ::Foto_local)

  /**
   * Lists a visit's photos in every estado except quitada, ordered by foto_id, so rows marked by
   * quitar drop out of this list at once.
   */
  public fun <T : Any> deVisita(visita_id: String, mapper: (
    foto_id: String,
    org_id: String,
    visita_id: String,
    hallazgo_uuid: String?,
    usuario_id: String,
    ruta: String,
    archivo: String,
    mime: String,
    bytes: Long,
    sha256: String,
    descripcion: String,
    etiqueta: String,
    nota_propia: Long,
    sha256_servidor: String?,
    huella_rechazada: Long,
    ancho: Long?,
    alto: Long?,
    estado: String,
    tus_url: String?,
    intentos: Long,
    ultimo_error: String?,
    ultimo_intento: String?,
    creada_en: String,
    subida_en: String?,
    origen: String?,
    subida_confirmada: String?,
    estado_previo: String?,
  ) -> T): Query<T> = DeVisitaQuery(visita_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26)
    )
  }

  /**
   * Passes the Foto_local constructor as the mapper.
   */
  public fun deVisita(visita_id: String): Query<Foto_local> = deVisita(visita_id, ::Foto_local)

  /**
   * value is bound to LIMIT as the row cap. For example, value 5 returns at most the five lowest
   * foto_id values among eligible photos. Eligibility is narrower than estado = 'pendiente' alone,
   * because PendientesQuery also checks outbox and por_revisar for the photo's visit.
   */
  public fun <T : Any> pendientes(
    usuario_id: String,
    value: Long,
    mapper: (
      foto_id: String,
      org_id: String,
      visita_id: String,
      hallazgo_uuid: String?,
      usuario_id: String,
      ruta: String,
      archivo: String,
      mime: String,
      bytes: Long,
      sha256: String,
      descripcion: String,
      etiqueta: String,
      nota_propia: Long,
      sha256_servidor: String?,
      huella_rechazada: Long,
      ancho: Long?,
      alto: Long?,
      estado: String,
      tus_url: String?,
      intentos: Long,
      ultimo_error: String?,
      ultimo_intento: String?,
      creada_en: String,
      subida_en: String?,
      origen: String?,
      subida_confirmada: String?,
      estado_previo: String?,
    ) -> T,
  ): Query<T> = PendientesQuery(usuario_id, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26)
    )
  }

  /**
   * Forwards value_ unchanged as the LIMIT.
   */
  public fun pendientes(usuario_id: String, value_: Long): Query<Foto_local> =
      pendientes(usuario_id, value_, ::Foto_local)

  /**
   * Same selection and cap as pendientes, but it leaves out photos whose org_id appears in the
   * given collection. The collection size sets the number of placeholders, so the statement text
   * varies from call to call.
   */
  public fun <T : Any> pendientesFueraDe(
    usuario_id: String,
    org_id: Collection<String>,
    value: Long,
    mapper: (
      foto_id: String,
      org_id: String,
      visita_id: String,
      hallazgo_uuid: String?,
      usuario_id: String,
      ruta: String,
      archivo: String,
      mime: String,
      bytes: Long,
      sha256: String,
      descripcion: String,
      etiqueta: String,
      nota_propia: Long,
      sha256_servidor: String?,
      huella_rechazada: Long,
      ancho: Long?,
      alto: Long?,
      estado: String,
      tus_url: String?,
      intentos: Long,
      ultimo_error: String?,
      ultimo_intento: String?,
      creada_en: String,
      subida_en: String?,
      origen: String?,
      subida_confirmada: String?,
      estado_previo: String?,
    ) -> T,
  ): Query<T> = PendientesFueraDeQuery(usuario_id, org_id, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26)
    )
  }

  /**
   * Forwards all arguments and maps rows into Foto_local.
   */
  public fun pendientesFueraDe(
    usuario_id: String,
    org_id: Collection<String>,
    value_: Long,
  ): Query<Foto_local> = pendientesFueraDe(usuario_id, org_id, value_, ::Foto_local)

  /**
   * Cuenta las fotos pendientes del usuario en las orgs dadas (las de solo lectura).
   */
  public fun contarEnSoloLectura(usuario_id: String, org_id: Collection<String>): Query<Long> =
      ContarEnSoloLecturaQuery(usuario_id, org_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts one user's pendiente and detenida photos. It leaves out any visit that has a
   * por_revisar row with archivado_en set, so archiving a review row lowers this count without
   * touching foto_local.
   */
  public fun contarPendientesDeUsuario(usuario_id: String): Query<Long> =
      ContarPendientesDeUsuarioQuery(usuario_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Gives the same count as contarPendientesDeUsuario, across all users. It takes no parameters,
   * so it is built directly with the library Query under a fixed identifier, and it watches both
   * foto_local and por_revisar.
   */
  public fun contarPendientes(): Query<Long> = Query(359_194_569, arrayOf("foto_local",
      "por_revisar"), driver, "Foto.sq", "contarPendientes", """
  |SELECT count(*) FROM foto_local f WHERE f.estado IN ('pendiente', 'detenida')
  |  AND NOT EXISTS (SELECT 1 FROM por_revisar r WHERE r.client_uuid = f.visita_id AND r.archivado_en IS NOT NULL)
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Cuenta las fotos pendientes o detenidas de una visita.
   */
  public fun contarPendientesDeVisita(visita_id: String): Query<Long> =
      ContarPendientesDeVisitaQuery(visita_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Cuenta las fotos detenidas del usuario.
   */
  public fun contarDetenidasDeUsuario(usuario_id: String): Query<Long> =
      ContarDetenidasDeUsuarioQuery(usuario_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Las fotos pendientes o detenidas del usuario en una org, ordenadas por visita.
   */
  public fun <T : Any> sinSubirDeOrg(
    usuario_id: String,
    org_id: String,
    mapper: (
      foto_id: String,
      org_id: String,
      visita_id: String,
      hallazgo_uuid: String?,
      usuario_id: String,
      ruta: String,
      archivo: String,
      mime: String,
      bytes: Long,
      sha256: String,
      descripcion: String,
      etiqueta: String,
      nota_propia: Long,
      sha256_servidor: String?,
      huella_rechazada: Long,
      ancho: Long?,
      alto: Long?,
      estado: String,
      tus_url: String?,
      intentos: Long,
      ultimo_error: String?,
      ultimo_intento: String?,
      creada_en: String,
      subida_en: String?,
      origen: String?,
      subida_confirmada: String?,
      estado_previo: String?,
    ) -> T,
  ): Query<T> = SinSubirDeOrgQuery(usuario_id, org_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26)
    )
  }

  /**
   * Passes the Foto_local constructor as the mapper.
   */
  public fun sinSubirDeOrg(usuario_id: String, org_id: String): Query<Foto_local> =
      sinSubirDeOrg(usuario_id, org_id, ::Foto_local)

  /**
   * Lo mismo, por visita.
   */
  public fun <T : Any> sinSubirDeVisita(
    visita_id: String,
    usuario_id: String,
    mapper: (
      foto_id: String,
      org_id: String,
      visita_id: String,
      hallazgo_uuid: String?,
      usuario_id: String,
      ruta: String,
      archivo: String,
      mime: String,
      bytes: Long,
      sha256: String,
      descripcion: String,
      etiqueta: String,
      nota_propia: Long,
      sha256_servidor: String?,
      huella_rechazada: Long,
      ancho: Long?,
      alto: Long?,
      estado: String,
      tus_url: String?,
      intentos: Long,
      ultimo_error: String?,
      ultimo_intento: String?,
      creada_en: String,
      subida_en: String?,
      origen: String?,
      subida_confirmada: String?,
      estado_previo: String?,
    ) -> T,
  ): Query<T> = SinSubirDeVisitaQuery(visita_id, usuario_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26)
    )
  }

  /**
   * Passes the Foto_local constructor as the mapper.
   */
  public fun sinSubirDeVisita(visita_id: String, usuario_id: String): Query<Foto_local> =
      sinSubirDeVisita(visita_id, usuario_id, ::Foto_local)

  /**
   * Las fotos quitadas cuyo archivo todavía no se liberó.
   */
  public fun <T : Any> quitadas(mapper: (
    foto_id: String,
    ruta: String,
    archivo: String,
  ) -> T): Query<T> = Query(1_116_090_287, arrayOf("foto_local"), driver, "Foto.sq", "quitadas", """
  |SELECT foto_id, ruta, archivo FROM foto_local
  |WHERE estado = 'quitada' AND (ultimo_error IS NULL OR ultimo_error != 'archivo_liberado')
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * The filter keeps rows whose ultimo_error is NULL or holds any text other than
   * 'archivo_liberado', so marcarArchivoLiberado takes a row off this list. The IS NULL branch is
   * needed because != against NULL yields NULL, which would silently drop rows with no error
   * recorded.
   */
  public fun quitadas(): Query<Quitadas> = quitadas(::Quitadas)

  /**
   * subida_en is compared as text with <, so the cutoff must use the same string format as the
   * stored values for the ordering to hold. A null cutoff makes the comparison NULL and returns no
   * rows. Photos of visits whose visita_local estado is 'capturando' are excluded even when they
   * are old enough.
   */
  public fun <T : Any> subidasAntesDe(subida_en: String?, mapper: (
    foto_id: String,
    org_id: String,
    visita_id: String,
    hallazgo_uuid: String?,
    usuario_id: String,
    ruta: String,
    archivo: String,
    mime: String,
    bytes: Long,
    sha256: String,
    descripcion: String,
    etiqueta: String,
    nota_propia: Long,
    sha256_servidor: String?,
    huella_rechazada: Long,
    ancho: Long?,
    alto: Long?,
    estado: String,
    tus_url: String?,
    intentos: Long,
    ultimo_error: String?,
    ultimo_intento: String?,
    creada_en: String,
    subida_en: String?,
    origen: String?,
    subida_confirmada: String?,
    estado_previo: String?,
  ) -> T): Query<T> = SubidasAntesDeQuery(subida_en) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26)
    )
  }

  /**
   * Passes the Foto_local constructor as the mapper.
   */
  public fun subidasAntesDe(subida_en: String?): Query<Foto_local> = subidasAntesDe(subida_en,
      ::Foto_local)

  /**
   * Los archivos de las fotos apartadas.
   */
  public fun archivosApartados(): Query<String> = Query(1_554_396_361, arrayOf("foto_local"),
      driver, "Foto.sq", "archivosApartados", """
  |SELECT archivo FROM foto_local WHERE estado = 'apartada'
  """.trimMargin()) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Cuenta las fotos apartadas.
   */
  public fun contarApartadas(): Query<Long> = Query(946_416_155, arrayOf("foto_local"), driver,
      "Foto.sq", "contarApartadas", """
  |SELECT count(*) FROM foto_local WHERE estado = 'apartada'
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Todas las fotos que no están subidas.
   */
  public fun <T : Any> sinSubirTodas(mapper: (
    foto_id: String,
    org_id: String,
    visita_id: String,
    hallazgo_uuid: String?,
    usuario_id: String,
    ruta: String,
    archivo: String,
    mime: String,
    bytes: Long,
    sha256: String,
    descripcion: String,
    etiqueta: String,
    nota_propia: Long,
    sha256_servidor: String?,
    huella_rechazada: Long,
    ancho: Long?,
    alto: Long?,
    estado: String,
    tus_url: String?,
    intentos: Long,
    ultimo_error: String?,
    ultimo_intento: String?,
    creada_en: String,
    subida_en: String?,
    origen: String?,
    subida_confirmada: String?,
    estado_previo: String?,
  ) -> T): Query<T> = Query(456_687_071, arrayOf("foto_local"), driver, "Foto.sq", "sinSubirTodas",
      """
  |SELECT foto_local.foto_id, foto_local.org_id, foto_local.visita_id, foto_local.hallazgo_uuid, foto_local.usuario_id, foto_local.ruta, foto_local.archivo, foto_local.mime, foto_local.bytes, foto_local.sha256, foto_local.descripcion, foto_local.etiqueta, foto_local.nota_propia, foto_local.sha256_servidor, foto_local.huella_rechazada, foto_local.ancho, foto_local.alto, foto_local.estado, foto_local.tus_url, foto_local.intentos, foto_local.ultimo_error, foto_local.ultimo_intento, foto_local.creada_en, foto_local.subida_en, foto_local.origen, foto_local.subida_confirmada, foto_local.estado_previo FROM foto_local WHERE estado != 'subida' ORDER BY foto_id
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26)
    )
  }

  /**
   * Returns every row whose estado is not 'subida', ordered by foto_id. That includes quitada and
   * apartada rows as well as pendiente, detenida and por_revisar ones.
   */
  public fun sinSubirTodas(): Query<Foto_local> = sinSubirTodas(::Foto_local)

  /**
   * Inserts a newly captured photo with 14 columns. estado, intentos, descripcion and the other
   * omitted columns take whatever the table assigns to a column left out of an INSERT. Unlike
   * importar, this is a plain INSERT, so a clash on a unique column surfaces from the driver
   * instead of being skipped.
   */
  public fun insertar(
    foto_id: String,
    org_id: String,
    visita_id: String,
    hallazgo_uuid: String?,
    usuario_id: String,
    ruta: String,
    archivo: String,
    mime: String,
    bytes: Long,
    sha256: String,
    ancho: Long?,
    alto: Long?,
    creada_en: String,
    origen: String?,
  ): QueryResult<Long> {
    // The fixed identifier lets the driver reuse one prepared statement for this SQL. The 14
    // passed here is the parameter count and must match the placeholders.
    val result = driver.execute(-1_586_088_459, """
    |INSERT INTO foto_local(foto_id, org_id, visita_id, hallazgo_uuid, usuario_id, ruta, archivo, mime, bytes, sha256, ancho, alto, creada_en, origen)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 14) {
      // Binds go by zero-based index in column-list order. hallazgo_uuid, ancho, alto and origen
      // may be null and are then stored as SQL NULL.
      bindString(0, foto_id)
      bindString(1, org_id)
      bindString(2, visita_id)
      bindString(3, hallazgo_uuid)
      bindString(4, usuario_id)
      bindString(5, ruta)
      bindString(6, archivo)
      bindString(7, mime)
      bindLong(8, bytes)
      bindString(9, sha256)
      bindLong(10, ancho)
      bindLong(11, alto)
      bindString(12, creada_en)
      bindString(13, origen)
    }
    // Listeners on foto_local are told after the write, and inside a transaction the library holds
    // the notice until commit. Only foto_local is emitted, so a query watching only other tables
    // is not refreshed by writes from this class.
    notifyQueries(-1_586_088_459) { emit ->
      emit("foto_local")
    }
    // For INSERT, UPDATE and DELETE the result carries the number of rows the statement changed,
    // as reported by the driver.
    return result
  }

  /**
   * Guarda la URL de la subida tus de la foto.
   */
  public fun guardarUrlTus(tus_url: String?, foto_id: String): QueryResult<Long> {
    // Has no estado guard, so the URL is written whatever state the row is in. Passing null clears
    // a stored URL.
    val result = driver.execute(-1_165_772_562,
        """UPDATE foto_local SET tus_url = ? WHERE foto_id = ?""", 2) {
      bindString(0, tus_url)
      bindString(1, foto_id)
    }
    notifyQueries(-1_165_772_562) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Marca la foto como subida, solo si sigue `pendiente`.
   */
  public fun marcarSubida(
    subida_en: String?,
    subida_confirmada: String?,
    foto_id: String,
  ): QueryResult<Long> {
    // Besides changing the state, it clears tus_url and ultimo_error, so nothing from the finished
    // upload is left to resume. Because of the guard, a photo moved to detenida, por_revisar,
    // apartada or quitada while its upload ran keeps that state, and the returned count is 0.
    val result = driver.execute(-103_053_945, """
    |UPDATE foto_local SET estado = 'subida', subida_en = ?, subida_confirmada = ?, tus_url = NULL, ultimo_error = NULL
    |WHERE foto_id = ? AND estado = 'pendiente'
    """.trimMargin(), 3) {
      bindString(0, subida_en)
      bindString(1, subida_confirmada)
      bindString(2, foto_id)
    }
    notifyQueries(-103_053_945) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Confirma la subida por la huella, solo si la foto está en `subida`
   *  (una fila `quitada` no se resucita).
   */
  public fun confirmarPorHuella(foto_id: String): QueryResult<Long> {
    // Writes the literal 'huella' into subida_confirmada. Otherwise that column is set from the
    // subida_confirmada argument of marcarSubida.
    val result = driver.execute(690_391_734, """
    |UPDATE foto_local SET subida_confirmada = 'huella' WHERE foto_id = ? AND estado = 'subida'
    """.trimMargin(), 1) {
      bindString(0, foto_id)
    }
    notifyQueries(690_391_734) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Una foto que figuraba como subida vuelve a la cola con los contadores en cero.
   */
  public fun noEstabaSubida(
    ultimo_error: String?,
    ultimo_intento: String?,
    foto_id: String,
  ): QueryResult<Long> {
    // Nulls subida_en, subida_confirmada and tus_url and sets intentos to 0, so the row looks like
    // a fresh pendiente entry, with the reason kept in ultimo_error. Only rows in 'subida' change,
    // so calling it on a quitada row does nothing.
    val result = driver.execute(-162_123_892, """
    |UPDATE foto_local SET estado = 'pendiente', subida_en = NULL, subida_confirmada = NULL, tus_url = NULL, intentos = 0,
      |  ultimo_error = ?, ultimo_intento = ?
    |WHERE foto_id = ? AND estado = 'subida'
    """.trimMargin(), 3) {
      bindString(0, ultimo_error)
      bindString(1, ultimo_intento)
      bindString(2, foto_id)
    }
    notifyQueries(-162_123_892) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Suma un intento y guarda la última falla.
   */
  public fun anotarIntento(
    ultimo_error: String?,
    ultimo_intento: String?,
    foto_id: String,
  ): QueryResult<Long> {
    // The increment intentos + 1 is evaluated inside the database, so two calls add two even if
    // the caller holds a stale copy of the row; for example, 2 becomes 3. Rows in subida,
    // por_revisar, apartada or quitada are left untouched and the count is 0.
    val result = driver.execute(-709_595_419, """
    |UPDATE foto_local SET intentos = intentos + 1, ultimo_error = ?, ultimo_intento = ? WHERE foto_id = ? AND estado IN ('pendiente', 'detenida')
    """.trimMargin(), 3) {
      bindString(0, ultimo_error)
      bindString(1, ultimo_intento)
      bindString(2, foto_id)
    }
    notifyQueries(-709_595_419) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * La versión SIN INTENTO de anotarIntento: guarda la falla sin sumar el intento.
   */
  public fun anotarSinRed(
    ultimo_error: String?,
    ultimo_intento: String?,
    foto_id: String,
  ): QueryResult<Long> {
    // Uses the same guard as anotarIntento, but intentos keeps its value; for example, 3 stays 3
    // while ultimo_error and ultimo_intento are replaced.
    val result = driver.execute(674_228_423, """
    |UPDATE foto_local SET ultimo_error = ?, ultimo_intento = ? WHERE foto_id = ? AND estado IN ('pendiente', 'detenida')
    """.trimMargin(), 3) {
      bindString(0, ultimo_error)
      bindString(1, ultimo_intento)
      bindString(2, foto_id)
    }
    notifyQueries(674_228_423) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Detiene una foto pendiente.
   */
  public fun detener(
    ultimo_error: String?,
    ultimo_intento: String?,
    foto_id: String,
  ): QueryResult<Long> {
    // Only a 'pendiente' row is stopped. Calling it on a row already detenida returns 0 and does
    // not overwrite that row's ultimo_error.
    val result = driver.execute(103_730_942, """
    |UPDATE foto_local SET estado = 'detenida', ultimo_error = ?, ultimo_intento = ? WHERE foto_id = ? AND estado = 'pendiente'
    """.trimMargin(), 3) {
      bindString(0, ultimo_error)
      bindString(1, ultimo_intento)
      bindString(2, foto_id)
    }
    notifyQueries(103_730_942) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Una foto detenida vuelve a la cola con los intentos en cero.
   */
  public fun reanudar(foto_id: String): QueryResult<Long> {
    // Keeps ultimo_error and ultimo_intento as they are, unlike reanudarDelArchivo, which also
    // sets ultimo_error to NULL.
    val result = driver.execute(1_309_765_099, """
    |UPDATE foto_local SET estado = 'pendiente', intentos = 0 WHERE foto_id = ? AND estado = 'detenida'
    """.trimMargin(), 1) {
      bindString(0, foto_id)
    }
    notifyQueries(1_309_765_099) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Todas las detenidas del usuario vuelven a la cola con los intentos en cero.
   */
  public fun reanudarDetenidasDeUsuario(usuario_id: String): QueryResult<Long> {
    // Applies reanudar in bulk to every visit and org of the user. The returned count is the
    // number of photos moved back to pendiente.
    val result = driver.execute(430_715_439, """
    |UPDATE foto_local SET estado = 'pendiente', intentos = 0 WHERE usuario_id = ? AND estado = 'detenida'
    """.trimMargin(), 1) {
      bindString(0, usuario_id)
    }
    notifyQueries(430_715_439) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Guarda la descripcion y la etiqueta de una foto y deja nota_propia = 1.
   */
  public fun describir(
    descripcion: String,
    etiqueta: String,
    foto_id: String,
  ): QueryResult<Long> {
    // Has no estado guard, so the text can change on a row in any state, including subida or
    // quitada. Setting nota_propia = 1 shields the text from adoptarNota until notasPorConciliar
    // runs again.
    val result = driver.execute(-39_773_288, """
    |UPDATE foto_local SET descripcion = ?, etiqueta = ?, nota_propia = 1 WHERE foto_id = ?
    """.trimMargin(), 3) {
      bindString(0, descripcion)
      bindString(1, etiqueta)
      bindString(2, foto_id)
    }
    notifyQueries(-39_773_288) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Deja nota_propia = 0 en las fotos de la visita, para que sus notas se puedan adoptar.
   */
  public fun notasPorConciliar(visita_id: String): QueryResult<Long> {
    // Covers every photo of the visit in any estado. After this call, each of those photos accepts
    // exactly one adoptarNota, because a successful adoption sets nota_propia back to 1.
    val result = driver.execute(699_580_605,
        """UPDATE foto_local SET nota_propia = 0 WHERE visita_id = ?""", 1) {
      bindString(0, visita_id)
    }
    notifyQueries(699_580_605) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Adopta la descripcion y la etiqueta solo si la nota de la foto no es propia
   *  (nota_propia = 0).
   */
  public fun adoptarNota(
    descripcion: String,
    etiqueta: String,
    foto_id: String,
  ): QueryResult<Long> {
    // A describir or notaPropia call between notasPorConciliar and this call also sets nota_propia
    // to 1, which blocks adoption. A returned count of 0 means the local text was kept.
    val result = driver.execute(-1_188_463_036, """
    |UPDATE foto_local SET descripcion = ?, etiqueta = ?, nota_propia = 1 WHERE foto_id = ? AND nota_propia = 0
    """.trimMargin(), 3) {
      bindString(0, descripcion)
      bindString(1, etiqueta)
      bindString(2, foto_id)
    }
    notifyQueries(-1_188_463_036) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Stores the hash reported by the server next to the local sha256, with no estado guard. A null
   * argument clears the stored value.
   */
  public fun anotarHuellaDelServidor(sha256_servidor: String?, foto_id: String): QueryResult<Long> {
    val result = driver.execute(1_340_597_992,
        """UPDATE foto_local SET sha256_servidor = ? WHERE foto_id = ?""", 2) {
      bindString(0, sha256_servidor)
      bindString(1, foto_id)
    }
    notifyQueries(1_340_597_992) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Marca como propia la nota de la foto.
   */
  public fun notaPropia(foto_id: String): QueryResult<Long> {
    // Unlike describir, it keeps the current descripcion and etiqueta and only blocks adoptarNota
    // for that photo.
    val result = driver.execute(-794_697_772,
        """UPDATE foto_local SET nota_propia = 1 WHERE foto_id = ?""", 1) {
      bindString(0, foto_id)
    }
    notifyQueries(-794_697_772) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Deja anotado que la huella de la foto de esa visita y ruta fue rechazada.
   */
  public fun rechazarHuella(visita_id: String, ruta: String): QueryResult<Long> {
    // Matches on visita_id and ruta rather than foto_id, so every row sharing both values is
    // flagged, whatever its estado. Besides this call, only importar writes huella_rechazada.
    val result = driver.execute(260_904_598, """
    |UPDATE foto_local SET huella_rechazada = 1 WHERE visita_id = ? AND ruta = ?
    """.trimMargin(), 2) {
      bindString(0, visita_id)
      bindString(1, ruta)
    }
    notifyQueries(260_904_598) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Las fotos `por_revisar` de la visita vuelven a la cola, salvo las que el
   *  servidor informó como no entregadas.
   */
  public fun reanudarPorRevisarDeVisita(visita_id: String, usuario_id: String): QueryResult<Long> {
    // The NOT EXISTS is a plain text search over respuesta_servidor. A photo stays por_revisar
    // when any por_revisar row's response contains both the text "no_entregada":{ and this foto_id
    // anywhere in it. For example, if such a response lists f7, then f7 stays back while f8 of the
    // same visit resumes. The search spans every por_revisar row, not only those of this visit.
    val result = driver.execute(42_088_173, """
    |UPDATE foto_local SET estado = 'pendiente', intentos = 0, ultimo_error = NULL
    |WHERE visita_id = ? AND usuario_id = ? AND estado = 'por_revisar'
    |  AND NOT EXISTS (SELECT 1 FROM por_revisar r WHERE instr(r.respuesta_servidor, '"no_entregada":{') > 0
    |                    AND instr(r.respuesta_servidor, foto_local.foto_id) > 0)
    """.trimMargin(), 2) {
      // Binds the visit and the user; both must match for a row to resume.
      bindString(0, visita_id)
      bindString(1, usuario_id)
    }
    notifyQueries(42_088_173) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * La versión APARTADA de la de arriba: solo cambia `estado_previo`, la foto
   *  sigue apartada.
   */
  public fun reanudarApartadasPorRevisarDeVisita(visita_id: String, usuario_id: String): QueryResult<Long> {
    // estado stays 'apartada'. Because estado_previo is now 'pendiente', a later restaurarApartada
    // on this file lands in pendiente through its ELSE branch and keeps the intentos = 0 set here.
    // ultimo_error is left for restaurarApartada to clear.
    val result = driver.execute(896_016_896, """
    |UPDATE foto_local SET estado_previo = 'pendiente', intentos = 0
    |WHERE visita_id = ? AND usuario_id = ? AND estado = 'apartada' AND estado_previo = 'por_revisar'
    |  AND NOT EXISTS (SELECT 1 FROM por_revisar r WHERE instr(r.respuesta_servidor, '"no_entregada":{') > 0
    |                    AND instr(r.respuesta_servidor, foto_local.foto_id) > 0)
    """.trimMargin(), 2) {
      bindString(0, visita_id)
      bindString(1, usuario_id)
    }
    notifyQueries(896_016_896) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Pasa a `por_revisar` las fotos pendientes o detenidas del usuario en una org.
   */
  public fun aPorRevisarDeOrg(
    ultimo_error: String?,
    ultimo_intento: String?,
    usuario_id: String,
    org_id: String,
  ): QueryResult<Long> {
    // Moves the user's rows in one org in bulk. Rows in subida, apartada or quitada are untouched.
    // pendientes selects only estado 'pendiente', so these photos leave the upload queue until
    // reanudarPorRevisarDeVisita or reanudarDelArchivo brings them back.
    val result = driver.execute(2_092_361_954, """
    |UPDATE foto_local SET estado = 'por_revisar', ultimo_error = ?, ultimo_intento = ?
    |WHERE usuario_id = ? AND org_id = ? AND estado IN ('pendiente', 'detenida')
    """.trimMargin(), 4) {
      bindString(0, ultimo_error)
      bindString(1, ultimo_intento)
      bindString(2, usuario_id)
      bindString(3, org_id)
    }
    notifyQueries(2_092_361_954) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Lo mismo para una sola foto.
   */
  public fun aPorRevisarFoto(
    ultimo_error: String?,
    ultimo_intento: String?,
    foto_id: String,
  ): QueryResult<Long> {
    // Returns 0 when the photo has already left pendiente and detenida. For example, after
    // marcarSubida has set subida, the row keeps that state.
    val result = driver.execute(1_591_586_533, """
    |UPDATE foto_local SET estado = 'por_revisar', ultimo_error = ?, ultimo_intento = ?
    |WHERE foto_id = ? AND estado IN ('pendiente', 'detenida')
    """.trimMargin(), 3) {
      bindString(0, ultimo_error)
      bindString(1, ultimo_intento)
      bindString(2, foto_id)
    }
    notifyQueries(1_591_586_533) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Una foto `por_revisar` del usuario vuelve a la cola con los intentos en cero.
   */
  public fun reanudarDelArchivo(foto_id: String, usuario_id: String): QueryResult<Long> {
    // Ignores the contents of por_revisar. Unlike reanudarPorRevisarDeVisita, it does not check
    // for a no_entregada response, and the usuario_id term limits the change to that user's row.
    val result = driver.execute(654_279_308, """
    |UPDATE foto_local SET estado = 'pendiente', intentos = 0, ultimo_error = NULL
    |WHERE foto_id = ? AND usuario_id = ? AND estado = 'por_revisar'
    """.trimMargin(), 2) {
      bindString(0, foto_id)
      bindString(1, usuario_id)
    }
    notifyQueries(654_279_308) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Anota que el archivo de una foto quitada ya se liberó.
   */
  public fun marcarArchivoLiberado(foto_id: String): QueryResult<Long> {
    // Reuses ultimo_error as a marker. quitadas filters on this exact text, so changing the
    // literal means changing both statements.
    val result = driver.execute(1_228_952_165,
        """UPDATE foto_local SET ultimo_error = 'archivo_liberado' WHERE foto_id = ? AND estado = 'quitada'""",
        1) {
      bindString(0, foto_id)
    }
    notifyQueries(1_228_952_165) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Marca la foto como quitada; la fila queda como registro.
   */
  public fun quitar(foto_id: String): QueryResult<Long> {
    // Has no estado guard, so any row, even one in subida, becomes quitada and loses tus_url.
    // Every call in this class that writes estado requires some other current estado, so nothing
    // here moves a quitada row back out.
    val result = driver.execute(667_082_443,
        """UPDATE foto_local SET estado = 'quitada', tus_url = NULL WHERE foto_id = ?""", 1) {
      bindString(0, foto_id)
    }
    notifyQueries(667_082_443) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Deletes the row outright in any estado, unlike quitar, which keeps it. After deletion,
   * quitadas can no longer report its file.
   */
  public fun borrarFila(foto_id: String): QueryResult<Long> {
    val result = driver.execute(765_971_809,
        """DELETE FROM foto_local WHERE foto_id = ?""", 1) {
      bindString(0, foto_id)
    }
    notifyQueries(765_971_809) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Pasa a `apartada` todas las fotos sin subir, guardando su estado en `estado_previo`.
   */
  public fun apartarSinSubir(ultimo_error: String?): QueryResult<Long> {
    // In a SQL UPDATE every SET expression reads the row as it was before the statement, so
    // estado_previo receives the old estado even though estado is assigned in the same statement.
    // For example, a detenida row ends with estado 'apartada' and estado_previo 'detenida'. It
    // covers every user, and rows in subida or quitada are not touched.
    val result = driver.execute(1_238_100_971, """
    |UPDATE foto_local SET estado_previo = estado, estado = 'apartada', tus_url = NULL, ultimo_error = ?
    |WHERE estado IN ('pendiente', 'detenida', 'por_revisar')
    """.trimMargin(), 1) {
      bindString(0, ultimo_error)
    }
    notifyQueries(1_238_100_971) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * Devuelve una foto apartada a su estado previo; una que estaba `por_revisar`
   *  vuelve a `pendiente` si nada en por_revisar la retiene.
   */
  public fun restaurarApartada(archivo: String): QueryResult<Long> {
    // Matches on archivo, so every apartada row sharing that file is restored. Both CASE
    // expressions read the old estado_previo, so clearing it in the same SET does not affect them.
    // With previo 'detenida', the row returns to detenida and keeps intentos. With previo NULL, it
    // becomes pendiente through coalesce. With previo 'por_revisar', it becomes pendiente with
    // intentos 0 only if no fotos_de_visita payload names the visit and no no_entregada response
    // names the foto_id; otherwise it stays por_revisar.
    val result = driver.execute(-662_335_334, """
    |UPDATE foto_local
    |SET estado = CASE
    |      WHEN estado_previo = 'por_revisar'
    |           AND NOT EXISTS (SELECT 1 FROM por_revisar r WHERE r.kind = 'fotos_de_visita'
    |                             AND r.payload LIKE '%"visit_id":"' || foto_local.visita_id || '"%')
    |           AND NOT EXISTS (SELECT 1 FROM por_revisar r WHERE instr(r.respuesta_servidor, '"no_entregada":{') > 0
    |                             AND instr(r.respuesta_servidor, foto_local.foto_id) > 0) THEN 'pendiente'
    |      ELSE coalesce(estado_previo, 'pendiente')
    |    END,
    |    intentos = CASE WHEN estado_previo = 'por_revisar'
    |           AND NOT EXISTS (SELECT 1 FROM por_revisar r WHERE r.kind = 'fotos_de_visita'
    |                             AND r.payload LIKE '%"visit_id":"' || foto_local.visita_id || '"%')
    |           AND NOT EXISTS (SELECT 1 FROM por_revisar r WHERE instr(r.respuesta_servidor, '"no_entregada":{') > 0
    |                             AND instr(r.respuesta_servidor, foto_local.foto_id) > 0) THEN 0 ELSE intentos END,
    |    estado_previo = NULL, ultimo_error = NULL
    |WHERE archivo = ? AND estado = 'apartada'
    """.trimMargin(), 1) {
      // The only parameter is the file name; the subqueries read foto_local.visita_id and
      // foto_local.foto_id from the row being updated.
      bindString(0, archivo)
    }
    notifyQueries(-662_335_334) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * `INSERT OR IGNORE`: una foto que ya existe por foto_id no se pisa.
   */
  public fun importar(
    foto_id: String,
    org_id: String,
    visita_id: String,
    hallazgo_uuid: String?,
    usuario_id: String,
    ruta: String,
    archivo: String,
    mime: String,
    bytes: Long,
    sha256: String,
    descripcion: String,
    etiqueta: String,
    nota_propia: Long,
    sha256_servidor: String?,
    huella_rechazada: Long,
    ancho: Long?,
    alto: Long?,
    estado: String,
    intentos: Long,
    ultimo_error: String?,
    ultimo_intento: String?,
    creada_en: String,
    origen: String?,
    estado_previo: String?,
  ): QueryResult<Long> {
    // INSERT OR IGNORE skips the row on a constraint conflict, and the returned count is then 0.
    // tus_url, subida_en and subida_confirmada are not in the column list, so an imported row
    // starts without them whatever estado it carries.
    val result = driver.execute(1_744_722_913, """
    |INSERT OR IGNORE INTO foto_local(foto_id, org_id, visita_id, hallazgo_uuid, usuario_id, ruta, archivo, mime, bytes, sha256,
    |  descripcion, etiqueta, nota_propia, sha256_servidor, huella_rechazada, ancho, alto, estado, intentos, ultimo_error,
    |  ultimo_intento, creada_en, origen, estado_previo)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 24) {
      // Binds follow the 24 columns in order, and the 24 placeholders must equal the count passed
      // to execute.
      bindString(0, foto_id)
      bindString(1, org_id)
      bindString(2, visita_id)
      bindString(3, hallazgo_uuid)
      bindString(4, usuario_id)
      bindString(5, ruta)
      bindString(6, archivo)
      bindString(7, mime)
      bindLong(8, bytes)
      bindString(9, sha256)
      bindString(10, descripcion)
      bindString(11, etiqueta)
      bindLong(12, nota_propia)
      bindString(13, sha256_servidor)
      bindLong(14, huella_rechazada)
      bindLong(15, ancho)
      bindLong(16, alto)
      bindString(17, estado)
      bindLong(18, intentos)
      bindString(19, ultimo_error)
      bindString(20, ultimo_intento)
      bindString(21, creada_en)
      bindString(22, origen)
      bindString(23, estado_previo)
    }
    notifyQueries(1_744_722_913) { emit ->
      emit("foto_local")
    }
    return result
  }

  /**
   * The library calls addListener and removeListener as observers attach and detach, and it calls
   * execute each time results are read. This query also listens on por_revisar because its NOT
   * EXISTS changes the count when review rows are archived.
   */
  private inner class ContarPendientesDeUsuarioQuery<out T : Any>(
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", "por_revisar", listener = listener)
    }

    /**
     * Must name the same tables as addListener, or the listener would stay registered on one of
     * them.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", "por_revisar", listener = listener)
    }

    /**
     * The fixed identifier keys the cached statement, and the mapper wraps the count lambda.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_936_804,
        """
    |SELECT count(*) FROM foto_local f WHERE f.usuario_id = ? AND f.estado IN ('pendiente', 'detenida')
    |  AND NOT EXISTS (SELECT 1 FROM por_revisar r WHERE r.client_uuid = f.visita_id AND r.archivado_en IS NOT NULL)
    """.trimMargin(), mapper, 1) {
      bindString(0, usuario_id)
    }

    override fun toString(): String = "Foto.sq:contarPendientesDeUsuario"
  }

  /**
   * Counts only estado 'pendiente', not detenida, for the user within the listed orgs. The size of
   * org_id sets the length of the IN list.
   */
  private inner class ContarEnSoloLecturaQuery<out T : Any>(
    public val usuario_id: String,
    public val org_id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds a parenthesised list holding one placeholder per org id. For
      // example, three ids give three placeholders and four parameters in total, counting
      // usuario_id.
      val orgIdsIndexes = createArguments(count = org_id.size)
      // The identifier is null because the SQL text changes with the number of ids, so no
      // statement is cached under a fixed key.
      return driver.executeQuery(null,
          """SELECT count(*) FROM foto_local WHERE usuario_id = ? AND estado = 'pendiente' AND org_id IN $orgIdsIndexes""",
          mapper, 1 + org_id.size) {
            // indice starts at 1 because slot 0 holds usuario_id; each org id then takes the next
            // slot.
            var indice = 1
        bindString(0, usuario_id)
        org_id.forEach {
          bindString(indice, it)
          indice++
        }
      }
    }

    override fun toString(): String = "Foto.sq:contarEnSoloLectura"
  }

  /**
   * Counts only the user's detenida rows, which are the rows reanudarDetenidasDeUsuario would
   * move.
   */
  private inner class ContarDetenidasDeUsuarioQuery<out T : Any>(
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-464_230_286,
        """SELECT count(*) FROM foto_local WHERE usuario_id = ? AND estado = 'detenida'""", mapper,
        1) {
      bindString(0, usuario_id)
    }

    override fun toString(): String = "Foto.sq:contarDetenidasDeUsuario"
  }

  /**
   * Unlike contarPendientes, it does not consult por_revisar, so a visit with an archived review
   * row still counts here.
   */
  private inner class ContarPendientesDeVisitaQuery<out T : Any>(
    public val visita_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_127_783_232,
        """SELECT count(*) FROM foto_local WHERE visita_id = ? AND estado IN ('pendiente', 'detenida')""",
        mapper, 1) {
      bindString(0, visita_id)
    }

    override fun toString(): String = "Foto.sq:contarPendientesDeVisita"
  }

  /**
   * Ordered by visita_id and then foto_id, so one visit's photos arrive together when the list is
   * walked.
   */
  private inner class SinSubirDeOrgQuery<out T : Any>(
    public val usuario_id: String,
    public val org_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(441_593_159,
        """
    |SELECT foto_local.foto_id, foto_local.org_id, foto_local.visita_id, foto_local.hallazgo_uuid, foto_local.usuario_id, foto_local.ruta, foto_local.archivo, foto_local.mime, foto_local.bytes, foto_local.sha256, foto_local.descripcion, foto_local.etiqueta, foto_local.nota_propia, foto_local.sha256_servidor, foto_local.huella_rechazada, foto_local.ancho, foto_local.alto, foto_local.estado, foto_local.tus_url, foto_local.intentos, foto_local.ultimo_error, foto_local.ultimo_intento, foto_local.creada_en, foto_local.subida_en, foto_local.origen, foto_local.subida_confirmada, foto_local.estado_previo FROM foto_local WHERE usuario_id = ? AND org_id = ? AND estado IN ('pendiente', 'detenida') ORDER BY visita_id, foto_id
    """.trimMargin(), mapper, 2) {
      bindString(0, usuario_id)
      bindString(1, org_id)
    }

    override fun toString(): String = "Foto.sq:sinSubirDeOrg"
  }

  /**
   * Ordered by foto_id only, since every row shares the visit.
   */
  private inner class SinSubirDeVisitaQuery<out T : Any>(
    public val visita_id: String,
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(209_526_579,
        """
    |SELECT foto_local.foto_id, foto_local.org_id, foto_local.visita_id, foto_local.hallazgo_uuid, foto_local.usuario_id, foto_local.ruta, foto_local.archivo, foto_local.mime, foto_local.bytes, foto_local.sha256, foto_local.descripcion, foto_local.etiqueta, foto_local.nota_propia, foto_local.sha256_servidor, foto_local.huella_rechazada, foto_local.ancho, foto_local.alto, foto_local.estado, foto_local.tus_url, foto_local.intentos, foto_local.ultimo_error, foto_local.ultimo_intento, foto_local.creada_en, foto_local.subida_en, foto_local.origen, foto_local.subida_confirmada, foto_local.estado_previo FROM foto_local WHERE visita_id = ? AND usuario_id = ? AND estado IN ('pendiente', 'detenida') ORDER BY foto_id
    """.trimMargin(), mapper, 2) {
      bindString(0, visita_id)
      bindString(1, usuario_id)
    }

    override fun toString(): String = "Foto.sq:sinSubirDeVisita"
  }

  /**
   * Also listens on visita_local, because the NOT IN subquery changes the result when a visit
   * enters or leaves 'capturando'.
   */
  private inner class SubidasAntesDeQuery<out T : Any>(
    public val subida_en: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", "visita_local", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", "visita_local", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(931_776_436,
        """
    |SELECT foto_local.foto_id, foto_local.org_id, foto_local.visita_id, foto_local.hallazgo_uuid, foto_local.usuario_id, foto_local.ruta, foto_local.archivo, foto_local.mime, foto_local.bytes, foto_local.sha256, foto_local.descripcion, foto_local.etiqueta, foto_local.nota_propia, foto_local.sha256_servidor, foto_local.huella_rechazada, foto_local.ancho, foto_local.alto, foto_local.estado, foto_local.tus_url, foto_local.intentos, foto_local.ultimo_error, foto_local.ultimo_intento, foto_local.creada_en, foto_local.subida_en, foto_local.origen, foto_local.subida_confirmada, foto_local.estado_previo FROM foto_local
    |WHERE estado = 'subida' AND subida_en < ?
    |  AND visita_id NOT IN (SELECT visita_id FROM visita_local WHERE estado = 'capturando')
    """.trimMargin(), mapper, 1) {
      bindString(0, subida_en)
    }

    override fun toString(): String = "Foto.sq:subidasAntesDe"
  }

  /**
   * A pendiente photo qualifies only if its visit has no outbox row whose subido_en is NULL and no
   * por_revisar row at all. For example, visit v1 with such an outbox row holds back all its
   * photos until subido_en is set. It listens on all three tables so that either condition
   * clearing re-emits the list.
   */
  private inner class PendientesQuery<out T : Any>(
    public val usuario_id: String,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", "outbox", "por_revisar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", "outbox", "por_revisar", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_206_231_238,
        """
    |SELECT f.foto_id, f.org_id, f.visita_id, f.hallazgo_uuid, f.usuario_id, f.ruta, f.archivo, f.mime, f.bytes, f.sha256, f.descripcion, f.etiqueta, f.nota_propia, f.sha256_servidor, f.huella_rechazada, f.ancho, f.alto, f.estado, f.tus_url, f.intentos, f.ultimo_error, f.ultimo_intento, f.creada_en, f.subida_en, f.origen, f.subida_confirmada, f.estado_previo FROM foto_local f
    |WHERE f.usuario_id = ? AND f.estado = 'pendiente'
    |  AND NOT EXISTS (SELECT 1 FROM outbox o WHERE o.client_uuid = f.visita_id AND o.subido_en IS NULL)
    |  AND NOT EXISTS (SELECT 1 FROM por_revisar r WHERE r.client_uuid = f.visita_id)
    |ORDER BY f.foto_id LIMIT ?
    """.trimMargin(), mapper, 2) {
      // Slot 1 is the LIMIT, placed after usuario_id as in the SQL.
      bindString(0, usuario_id)
      bindLong(1, value)
    }

    override fun toString(): String = "Foto.sq:pendientes"
  }

  /**
   * Holds the same eligibility rules as PendientesQuery, plus the org exclusion.
   */
  private inner class PendientesFueraDeQuery<out T : Any>(
    public val usuario_id: String,
    public val org_id: Collection<String>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", "outbox", "por_revisar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", "outbox", "por_revisar", listener = listener)
    }

    /**
     * The statement text is rebuilt on each execution to match the current number of ids, so the
     * identifier is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val orgIdsIndexes = createArguments(count = org_id.size)
      return driver.executeQuery(null, """
      |SELECT f.foto_id, f.org_id, f.visita_id, f.hallazgo_uuid, f.usuario_id, f.ruta, f.archivo, f.mime, f.bytes, f.sha256, f.descripcion, f.etiqueta, f.nota_propia, f.sha256_servidor, f.huella_rechazada, f.ancho, f.alto, f.estado, f.tus_url, f.intentos, f.ultimo_error, f.ultimo_intento, f.creada_en, f.subida_en, f.origen, f.subida_confirmada, f.estado_previo FROM foto_local f
      |WHERE f.usuario_id = ? AND f.estado = 'pendiente' AND f.org_id NOT IN $orgIdsIndexes
      |  AND NOT EXISTS (SELECT 1 FROM outbox o WHERE o.client_uuid = f.visita_id AND o.subido_en IS NULL)
      |  AND NOT EXISTS (SELECT 1 FROM por_revisar r WHERE r.client_uuid = f.visita_id)
      |ORDER BY f.foto_id LIMIT ?
      """.trimMargin(), mapper, 2 + org_id.size) {
            // Slot 0 is usuario_id, so org ids fill slots 1 through org_id.size; for example, two
            // ids use slots 1 and 2 and the LIMIT takes slot 3, giving 2 + 2 parameters.
            var indice = 1
        bindString(0, usuario_id)
        org_id.forEach {
          bindString(indice, it)
          indice++
        }
        // By now indice has moved past the last org id, so the LIMIT binds right after them.
        bindLong(indice, value)
      }
    }

    override fun toString(): String = "Foto.sq:pendientesFueraDe"
  }

  /**
   * Filters only on foto_id, so it returns the row in any estado, including quitada and apartada.
   */
  private inner class UnaQuery<out T : Any>(
    public val foto_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-913_723_203,
        """
    |SELECT foto_local.foto_id, foto_local.org_id, foto_local.visita_id, foto_local.hallazgo_uuid, foto_local.usuario_id, foto_local.ruta, foto_local.archivo, foto_local.mime, foto_local.bytes, foto_local.sha256, foto_local.descripcion, foto_local.etiqueta, foto_local.nota_propia, foto_local.sha256_servidor, foto_local.huella_rechazada, foto_local.ancho, foto_local.alto, foto_local.estado, foto_local.tus_url, foto_local.intentos, foto_local.ultimo_error, foto_local.ultimo_intento, foto_local.creada_en, foto_local.subida_en, foto_local.origen, foto_local.subida_confirmada, foto_local.estado_previo FROM foto_local WHERE foto_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, foto_id)
    }

    override fun toString(): String = "Foto.sq:una"
  }

  private inner class PorOrigenQuery<out T : Any>(
    public val origen: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", listener = listener)
    }

    /**
     * The operator is chosen on each call. A null origen produces origen IS ?, bound to NULL,
     * which matches NULL origins, while = with NULL would match nothing. Because the text varies,
     * the identifier is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        "SELECT foto_local.foto_id, foto_local.org_id, foto_local.visita_id, foto_local.hallazgo_uuid, foto_local.usuario_id, foto_local.ruta, foto_local.archivo, foto_local.mime, foto_local.bytes, foto_local.sha256, foto_local.descripcion, foto_local.etiqueta, foto_local.nota_propia, foto_local.sha256_servidor, foto_local.huella_rechazada, foto_local.ancho, foto_local.alto, foto_local.estado, foto_local.tus_url, foto_local.intentos, foto_local.ultimo_error, foto_local.ultimo_intento, foto_local.creada_en, foto_local.subida_en, foto_local.origen, foto_local.subida_confirmada, foto_local.estado_previo FROM foto_local WHERE origen ${ if (origen == null) "IS" else "=" } ?",
        mapper, 1) {
      bindString(0, origen)
    }

    override fun toString(): String = "Foto.sq:porOrigen"
  }

  /**
   * Excludes only quitada rows, so apartada and por_revisar photos still appear in the visit's
   * list.
   */
  private inner class DeVisitaQuery<out T : Any>(
    public val visita_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("foto_local", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("foto_local", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_934_335_582,
        """
    |SELECT foto_local.foto_id, foto_local.org_id, foto_local.visita_id, foto_local.hallazgo_uuid, foto_local.usuario_id, foto_local.ruta, foto_local.archivo, foto_local.mime, foto_local.bytes, foto_local.sha256, foto_local.descripcion, foto_local.etiqueta, foto_local.nota_propia, foto_local.sha256_servidor, foto_local.huella_rechazada, foto_local.ancho, foto_local.alto, foto_local.estado, foto_local.tus_url, foto_local.intentos, foto_local.ultimo_error, foto_local.ultimo_intento, foto_local.creada_en, foto_local.subida_en, foto_local.origen, foto_local.subida_confirmada, foto_local.estado_previo FROM foto_local WHERE visita_id = ? AND estado != 'quitada' ORDER BY foto_id
    """.trimMargin(), mapper, 1) {
      bindString(0, visita_id)
    }

    override fun toString(): String = "Foto.sq:deVisita"
  }
}
