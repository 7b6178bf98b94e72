/*
 * Stores and reads field visits in the local visita_local table through a SqlDriver, and offers
 * read-only lookups into the outbox and por_revisar tables for a given visit id. Each read returns
 * a Query that maps cursor columns by position, either into a caller-supplied mapper or into
 * Visita_local, Outbox, Por_revisar or SinConciliarDeUsuario, and that query re-runs for its
 * listeners when its tables are notified. Every write runs one statement and then notifies
 * visita_local, so live queries on that table refresh. Rows move between estado values
 * ('capturando', 'completada', 'soltada', 'no_entregada', or whatever estado a caller passes). A
 * version counter is compared with version_encolada to detect unqueued edits, and most writes
 * guard on these columns, so a call made in the wrong state changes zero rows rather than failing.
 */
package com.brivodex.acoply.campo.datos

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds no state of its own beyond the driver passed to TransacterImpl, which also supplies
 * notifyQueries and transactions; callers that need several of these writes to apply together must
 * wrap them in a transaction themselves.
 */
public class VisitaQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Looks up the rows whose visita_id equals the argument and hands each one to the mapper; the 21
   * positional reads must stay in the same order as the SELECT in UnaQuery. Columns read with !!
   * are non-null in the mapper's signature, so a NULL stored in one of them throws when the row is
   * mapped. Index 20, secuencia_toma, is read without !! and reaches the mapper as Long?.
   */
  public fun <T : Any> una(visita_id: String, mapper: (
    visita_id: String,
    org_id: String,
    huerta_id: String,
    usuario_id: String,
    tipo: String,
    origen: String,
    borrador: String,
    evidencias: String,
    estado: String,
    version: Long,
    version_encolada: Long,
    ultimo_borrador_uuid: String?,
    comando_toma_uuid: String,
    borrador_semilla: String?,
    toma_conciliada: Long,
    geo: String?,
    creada_en: String,
    actualizada_en: String,
    cerrada_en: String?,
    comando_cierre_uuid: String?,
    secuencia_toma: Long?,
  ) -> T): Query<T> = UnaQuery(visita_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)
    )
  }

  /**
   * Fills Visita_local straight from the 21 columns. The lambda renames visita_id to visita_id_
   * only so it does not shadow the function parameter of the same name.
   */
  public fun una(visita_id: String): Query<Visita_local> = una(visita_id) { visita_id_, org_id,
      huerta_id, usuario_id, tipo, origen, borrador, evidencias, estado, version, version_encolada,
      ultimo_borrador_uuid, comando_toma_uuid, borrador_semilla, toma_conciliada, geo, creada_en,
      actualizada_en, cerrada_en, comando_cierre_uuid, secuencia_toma ->
    Visita_local(
      visita_id_,
      org_id,
      huerta_id,
      usuario_id,
      tipo,
      origen,
      borrador,
      evidencias,
      estado,
      version,
      version_encolada,
      ultimo_borrador_uuid,
      comando_toma_uuid,
      borrador_semilla,
      toma_conciliada,
      geo,
      creada_en,
      actualizada_en,
      cerrada_en,
      comando_cierre_uuid,
      secuencia_toma
    )
  }

  /**
   * Selects one user's visits for one huerta, newest visita_id first as text ordering (see
   * DeHuertaQuery). Both arguments are bound as parameters, so the pair has to match exactly, and
   * a visit belonging to another user with the same huerta is never returned.
   */
  public fun <T : Any> deHuerta(
    usuario_id: String,
    huerta_id: String,
    mapper: (
      visita_id: String,
      org_id: String,
      huerta_id: String,
      usuario_id: String,
      tipo: String,
      origen: String,
      borrador: String,
      evidencias: String,
      estado: String,
      version: Long,
      version_encolada: Long,
      ultimo_borrador_uuid: String?,
      comando_toma_uuid: String,
      borrador_semilla: String?,
      toma_conciliada: Long,
      geo: String?,
      creada_en: String,
      actualizada_en: String,
      cerrada_en: String?,
      comando_cierre_uuid: String?,
      secuencia_toma: Long?,
    ) -> T
  ): Query<T> = DeHuertaQuery(usuario_id, huerta_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)
    )
  }

  /**
   * Produces Visita_local rows for deHuerta; the trailing underscores on huerta_id_ and
   * usuario_id_ avoid clashing with the outer parameters, which hold the same values for every
   * returned row anyway.
   */
  public fun deHuerta(usuario_id: String, huerta_id: String): Query<Visita_local> = deHuerta(usuario_id,
      huerta_id) { visita_id, org_id, huerta_id_, usuario_id_, tipo, origen, borrador, evidencias,
      estado, version, version_encolada, ultimo_borrador_uuid, comando_toma_uuid,
      borrador_semilla, toma_conciliada, geo, creada_en, actualizada_en, cerrada_en,
      comando_cierre_uuid, secuencia_toma ->
    Visita_local(
      visita_id,
      org_id,
      huerta_id_,
      usuario_id_,
      tipo,
      origen,
      borrador,
      evidencias,
      estado,
      version,
      version_encolada,
      ultimo_borrador_uuid,
      comando_toma_uuid,
      borrador_semilla,
      toma_conciliada,
      geo,
      creada_en,
      actualizada_en,
      cerrada_en,
      comando_cierre_uuid,
      secuencia_toma
    )
  }

  /**
   * Lists the user's visits still in estado 'capturando', most recently updated first. It feeds on
   * the same rows that guardarBorrador, tocar and fusionarBorrador touch, and a visit leaves this
   * list as soon as cerrar or marcarNoEntregada changes its estado.
   */
  public fun <T : Any> enCaptura(usuario_id: String, mapper: (
    visita_id: String,
    org_id: String,
    huerta_id: String,
    usuario_id: String,
    tipo: String,
    origen: String,
    borrador: String,
    evidencias: String,
    estado: String,
    version: Long,
    version_encolada: Long,
    ultimo_borrador_uuid: String?,
    comando_toma_uuid: String,
    borrador_semilla: String?,
    toma_conciliada: Long,
    geo: String?,
    creada_en: String,
    actualizada_en: String,
    cerrada_en: String?,
    comando_cierre_uuid: String?,
    secuencia_toma: Long?,
  ) -> T): Query<T> = EnCapturaQuery(usuario_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)
    )
  }

  /**
   * Maps enCaptura rows into Visita_local, column for column in table order.
   */
  public fun enCaptura(usuario_id: String): Query<Visita_local> = enCaptura(usuario_id) {
      visita_id, org_id, huerta_id, usuario_id_, tipo, origen, borrador, evidencias, estado, version,
      version_encolada, ultimo_borrador_uuid, comando_toma_uuid, borrador_semilla, toma_conciliada,
      geo, creada_en, actualizada_en, cerrada_en, comando_cierre_uuid, secuencia_toma ->
    Visita_local(
      visita_id,
      org_id,
      huerta_id,
      usuario_id_,
      tipo,
      origen,
      borrador,
      evidencias,
      estado,
      version,
      version_encolada,
      ultimo_borrador_uuid,
      comando_toma_uuid,
      borrador_semilla,
      toma_conciliada,
      geo,
      creada_en,
      actualizada_en,
      cerrada_en,
      comando_cierre_uuid,
      secuencia_toma
    )
  }

  /**
   * Lists the user's capturing visits whose huerta_id has no row in conjunto_trabajo under the
   * given entidad value. For example, with entidadHuertas 'huerta' and conjunto_trabajo holding
   * only ('huerta','H1'), a capturing visit on H2 is returned and one on H1 is not. This query is
   * the only one here that also refreshes when conjunto_trabajo changes.
   */
  public fun <T : Any> sinHuerta(
    usuario: String,
    entidadHuertas: String,
    mapper: (
      visita_id: String,
      org_id: String,
      huerta_id: String,
      usuario_id: String,
      tipo: String,
      origen: String,
      borrador: String,
      evidencias: String,
      estado: String,
      version: Long,
      version_encolada: Long,
      ultimo_borrador_uuid: String?,
      comando_toma_uuid: String,
      borrador_semilla: String?,
      toma_conciliada: Long,
      geo: String?,
      creada_en: String,
      actualizada_en: String,
      cerrada_en: String?,
      comando_cierre_uuid: String?,
      secuencia_toma: Long?,
    ) -> T
  ): Query<T> = SinHuertaQuery(usuario, entidadHuertas) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)
    )
  }

  /**
   * Maps sinHuerta rows into Visita_local; the usuario and entidadHuertas arguments are forwarded
   * unchanged.
   */
  public fun sinHuerta(usuario: String, entidadHuertas: String): Query<Visita_local> =
      sinHuerta(usuario, entidadHuertas) { visita_id, org_id, huerta_id, usuario_id, tipo, origen,
      borrador, evidencias, estado, version, version_encolada, ultimo_borrador_uuid,
      comando_toma_uuid, borrador_semilla, toma_conciliada, geo, creada_en, actualizada_en,
      cerrada_en, comando_cierre_uuid, secuencia_toma ->
    Visita_local(
      visita_id,
      org_id,
      huerta_id,
      usuario_id,
      tipo,
      origen,
      borrador,
      evidencias,
      estado,
      version,
      version_encolada,
      ultimo_borrador_uuid,
      comando_toma_uuid,
      borrador_semilla,
      toma_conciliada,
      geo,
      creada_en,
      actualizada_en,
      cerrada_en,
      comando_cierre_uuid,
      secuencia_toma
    )
  }

  /**
   * Lists, across every user, visits with origen 'tomada' whose toma_conciliada is still 0. The
   * Query helper with arrayOf("visita_local") registers listeners on that table alone.
   * marcarConciliada and adoptarDelServidor both set the flag to 1, which removes a visit from
   * this result.
   */
  public fun <T : Any> porConciliar(mapper: (
    visita_id: String,
    org_id: String,
    huerta_id: String,
    usuario_id: String,
    tipo: String,
    origen: String,
    borrador: String,
    evidencias: String,
    estado: String,
    version: Long,
    version_encolada: Long,
    ultimo_borrador_uuid: String?,
    comando_toma_uuid: String,
    borrador_semilla: String?,
    toma_conciliada: Long,
    geo: String?,
    creada_en: String,
    actualizada_en: String,
    cerrada_en: String?,
    comando_cierre_uuid: String?,
    secuencia_toma: Long?,
  ) -> T): Query<T> = Query(1779050432, arrayOf("visita_local"), driver, "Visita.sq",
      "porConciliar",
      "SELECT visita_local.visita_id, visita_local.org_id, visita_local.huerta_id, visita_local.usuario_id, visita_local.tipo, visita_local.origen, visita_local.borrador, visita_local.evidencias, visita_local.estado, visita_local.version, visita_local.version_encolada, visita_local.ultimo_borrador_uuid, visita_local.comando_toma_uuid, visita_local.borrador_semilla, visita_local.toma_conciliada, visita_local.geo, visita_local.creada_en, visita_local.actualizada_en, visita_local.cerrada_en, visita_local.comando_cierre_uuid, visita_local.secuencia_toma FROM visita_local WHERE origen = 'tomada' AND toma_conciliada = 0")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)
    )
  }

  /**
   * Maps porConciliar rows into Visita_local with no filtering beyond what the SQL already
   * applied.
   */
  public fun porConciliar(): Query<Visita_local> = porConciliar { visita_id, org_id, huerta_id,
      usuario_id, tipo, origen, borrador, evidencias, estado, version, version_encolada,
      ultimo_borrador_uuid, comando_toma_uuid, borrador_semilla, toma_conciliada, geo, creada_en,
      actualizada_en, cerrada_en, comando_cierre_uuid, secuencia_toma ->
    Visita_local(
      visita_id,
      org_id,
      huerta_id,
      usuario_id,
      tipo,
      origen,
      borrador,
      evidencias,
      estado,
      version,
      version_encolada,
      ultimo_borrador_uuid,
      comando_toma_uuid,
      borrador_semilla,
      toma_conciliada,
      geo,
      creada_en,
      actualizada_en,
      cerrada_en,
      comando_cierre_uuid,
      secuencia_toma
    )
  }

  /**
   * Uses the same filter as porConciliar, restricted to one user, but reads only three columns.
   * Mapper index 2 is therefore secuencia_toma, nullable until anotarSecuenciaToma finds a
   * matching outbox row.
   */
  public fun <T : Any> sinConciliarDeUsuario(usuario_id: String, mapper: (
    visita_id: String,
    comando_toma_uuid: String,
    secuencia_toma: Long?,
  ) -> T): Query<T> = SinConciliarDeUsuarioQuery(usuario_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)
    )
  }

  /**
   * Wraps the three columns into SinConciliarDeUsuario, so a caller can pair each unreconciled
   * take command with its outbox sequence.
   */
  public fun sinConciliarDeUsuario(usuario_id: String): Query<SinConciliarDeUsuario> =
      sinConciliarDeUsuario(usuario_id) { visita_id, comando_toma_uuid, secuencia_toma ->
    SinConciliarDeUsuario(
      visita_id,
      comando_toma_uuid,
      secuencia_toma
    )
  }

  /**
   * Counts capturing visits of all users whose version has moved past version_encolada. For
   * example, a visit at version 3 with version_encolada 1 counts; after marcarEncolada(3, ...) it
   * no longer does, and one more guardarBorrador makes it count again. cerrar also removes a visit
   * from the count, because it copies version into version_encolada and leaves 'capturando'.
   */
  public fun contarConAvanceSinEncolar(): Query<Long> = Query(989936822, arrayOf("visita_local"),
      driver, "Visita.sq", "contarConAvanceSinEncolar",
      "SELECT count(*) FROM visita_local WHERE estado = 'capturando' AND version > version_encolada")
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the same kind of pending-edit visits that contarConAvanceSinEncolar counts, limited to
   * one user and one org, as full rows ready to be queued.
   */
  public fun <T : Any> conAvanceDeOrg(
    usuario_id: String,
    org_id: String,
    mapper: (
      visita_id: String,
      org_id: String,
      huerta_id: String,
      usuario_id: String,
      tipo: String,
      origen: String,
      borrador: String,
      evidencias: String,
      estado: String,
      version: Long,
      version_encolada: Long,
      ultimo_borrador_uuid: String?,
      comando_toma_uuid: String,
      borrador_semilla: String?,
      toma_conciliada: Long,
      geo: String?,
      creada_en: String,
      actualizada_en: String,
      cerrada_en: String?,
      comando_cierre_uuid: String?,
      secuencia_toma: Long?,
    ) -> T
  ): Query<T> = ConAvanceDeOrgQuery(usuario_id, org_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)
    )
  }

  /**
   * Maps conAvanceDeOrg rows into Visita_local; org_id_ and usuario_id_ carry the row values under
   * names that do not shadow the parameters.
   */
  public fun conAvanceDeOrg(usuario_id: String, org_id: String): Query<Visita_local> =
      conAvanceDeOrg(usuario_id, org_id) { visita_id, org_id_, huerta_id, usuario_id_, tipo, origen,
      borrador, evidencias, estado, version, version_encolada, ultimo_borrador_uuid,
      comando_toma_uuid, borrador_semilla, toma_conciliada, geo, creada_en, actualizada_en,
      cerrada_en, comando_cierre_uuid, secuencia_toma ->
    Visita_local(
      visita_id,
      org_id_,
      huerta_id,
      usuario_id_,
      tipo,
      origen,
      borrador,
      evidencias,
      estado,
      version,
      version_encolada,
      ultimo_borrador_uuid,
      comando_toma_uuid,
      borrador_semilla,
      toma_conciliada,
      geo,
      creada_en,
      actualizada_en,
      cerrada_en,
      comando_cierre_uuid,
      secuencia_toma
    )
  }

  /**
   * Counts outbox rows linked to the visit that still have subido_en NULL. The link is either
   * client_uuid equal to the visit id or a payload containing it (see PendientesDeVisitaQuery). A
   * result of 0 means nothing linked to the visit is waiting to upload.
   */
  public fun pendientesDeVisita(visita: String): Query<Long> = PendientesDeVisitaQuery(visita) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads por_revisar rows tied to the visit, newest rechazado_en first. The mapper receives the
   * 15 columns in table order, with gps_fix_at, huerta_id, motivo, respuesta_servidor,
   * archivado_en and secuencia nullable.
   */
  public fun <T : Any> rechazosDeVisita(visita: String, mapper: (
    client_uuid: String,
    kind: String,
    org_id: String,
    usuario_id: String,
    captured_at: String,
    gps_fix_at: String?,
    schema_version: Long,
    payload: String,
    resumen: String,
    huerta_id: String?,
    motivo: String?,
    respuesta_servidor: String?,
    rechazado_en: String,
    archivado_en: String?,
    secuencia: Long?,
  ) -> T): Query<T> = RechazosDeVisitaQuery(visita) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)
    )
  }

  /**
   * Builds Por_revisar objects from rechazosDeVisita in the same column order.
   */
  public fun rechazosDeVisita(visita: String): Query<Por_revisar> = rechazosDeVisita(visita) {
      client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload,
      resumen, huerta_id, motivo, respuesta_servidor, rechazado_en, archivado_en, secuencia ->
    Por_revisar(
      client_uuid,
      kind,
      org_id,
      usuario_id,
      captured_at,
      gps_fix_at,
      schema_version,
      payload,
      resumen,
      huerta_id,
      motivo,
      respuesta_servidor,
      rechazado_en,
      archivado_en,
      secuencia
    )
  }

  /**
   * Reads outbox rows tied to the visit in secuencia order. Positions here start with secuencia as
   * a non-null Long, unlike the visit mappers, so the 18 indices must track the outbox SELECT in
   * ComandosDeVisitaQuery.
   */
  public fun <T : Any> comandosDeVisita(visita: String, mapper: (
    secuencia: Long,
    client_uuid: String,
    kind: String,
    org_id: String,
    usuario_id: String,
    captured_at: String,
    gps_fix_at: String?,
    schema_version: Long,
    payload: String,
    resumen: String,
    huerta_id: String?,
    intentos: Long,
    ultimo_error: String?,
    ultimo_intento: String?,
    subido_en: String?,
    estado_servidor: String?,
    respuesta_servidor: String?,
    intentos_error_interno: Long,
  ) -> T): Query<T> = ComandosDeVisitaQuery(visita) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)!!
    )
  }

  /**
   * Builds Outbox objects from comandosDeVisita, keeping the secuencia ordering of the query.
   */
  public fun comandosDeVisita(visita: String): Query<Outbox> = comandosDeVisita(visita) {
      secuencia, client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version,
      payload, resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en,
      estado_servidor, respuesta_servidor, intentos_error_interno ->
    Outbox(
      secuencia,
      client_uuid,
      kind,
      org_id,
      usuario_id,
      captured_at,
      gps_fix_at,
      schema_version,
      payload,
      resumen,
      huerta_id,
      intentos,
      ultimo_error,
      ultimo_intento,
      subido_en,
      estado_servidor,
      respuesta_servidor,
      intentos_error_interno
    )
  }

  /**
   * Reads only 'lectura.registrar' outbox rows whose payload names the visit, in secuencia order,
   * with the same 18-column layout as comandosDeVisita.
   */
  public fun <T : Any> lecturasDeVisita(visita: String, mapper: (
    secuencia: Long,
    client_uuid: String,
    kind: String,
    org_id: String,
    usuario_id: String,
    captured_at: String,
    gps_fix_at: String?,
    schema_version: Long,
    payload: String,
    resumen: String,
    huerta_id: String?,
    intentos: Long,
    ultimo_error: String?,
    ultimo_intento: String?,
    subido_en: String?,
    estado_servidor: String?,
    respuesta_servidor: String?,
    intentos_error_interno: Long,
  ) -> T): Query<T> = LecturasDeVisitaQuery(visita) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)!!
    )
  }

  /**
   * Builds Outbox objects from lecturasDeVisita.
   */
  public fun lecturasDeVisita(visita: String): Query<Outbox> = lecturasDeVisita(visita) {
      secuencia, client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version,
      payload, resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en,
      estado_servidor, respuesta_servidor, intentos_error_interno ->
    Outbox(
      secuencia,
      client_uuid,
      kind,
      org_id,
      usuario_id,
      captured_at,
      gps_fix_at,
      schema_version,
      payload,
      resumen,
      huerta_id,
      intentos,
      ultimo_error,
      ultimo_intento,
      subido_en,
      estado_servidor,
      respuesta_servidor,
      intentos_error_interno
    )
  }

  /**
   * Dumps every visit of every user ordered by visita_id; it pairs with importar, which accepts
   * all 21 columns back.
   */
  public fun <T : Any> todas(mapper: (
    visita_id: String,
    org_id: String,
    huerta_id: String,
    usuario_id: String,
    tipo: String,
    origen: String,
    borrador: String,
    evidencias: String,
    estado: String,
    version: Long,
    version_encolada: Long,
    ultimo_borrador_uuid: String?,
    comando_toma_uuid: String,
    borrador_semilla: String?,
    toma_conciliada: Long,
    geo: String?,
    creada_en: String,
    actualizada_en: String,
    cerrada_en: String?,
    comando_cierre_uuid: String?,
    secuencia_toma: Long?,
  ) -> T): Query<T> = Query(2129900766, arrayOf("visita_local"), driver, "Visita.sq", "todas",
      "SELECT visita_local.visita_id, visita_local.org_id, visita_local.huerta_id, visita_local.usuario_id, visita_local.tipo, visita_local.origen, visita_local.borrador, visita_local.evidencias, visita_local.estado, visita_local.version, visita_local.version_encolada, visita_local.ultimo_borrador_uuid, visita_local.comando_toma_uuid, visita_local.borrador_semilla, visita_local.toma_conciliada, visita_local.geo, visita_local.creada_en, visita_local.actualizada_en, visita_local.cerrada_en, visita_local.comando_cierre_uuid, visita_local.secuencia_toma FROM visita_local ORDER BY visita_id")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)
    )
  }

  /**
   * Maps todas rows into Visita_local without filtering.
   */
  public fun todas(): Query<Visita_local> = todas { visita_id, org_id, huerta_id, usuario_id, tipo,
      origen, borrador, evidencias, estado, version, version_encolada, ultimo_borrador_uuid,
      comando_toma_uuid, borrador_semilla, toma_conciliada, geo, creada_en, actualizada_en,
      cerrada_en, comando_cierre_uuid, secuencia_toma ->
    Visita_local(
      visita_id,
      org_id,
      huerta_id,
      usuario_id,
      tipo,
      origen,
      borrador,
      evidencias,
      estado,
      version,
      version_encolada,
      ultimo_borrador_uuid,
      comando_toma_uuid,
      borrador_semilla,
      toma_conciliada,
      geo,
      creada_en,
      actualizada_en,
      cerrada_en,
      comando_cierre_uuid,
      secuencia_toma
    )
  }

  /**
   * Reads one user's rows in estado 'no_entregada', the state that marcarNoEntregada sets and
   * restaurarTrasArchivo leaves; the SQL applies no ordering.
   */
  public fun <T : Any> noEntregadasDeUsuario(usuario_id: String, mapper: (
    visita_id: String,
    org_id: String,
    huerta_id: String,
    usuario_id: String,
    tipo: String,
    origen: String,
    borrador: String,
    evidencias: String,
    estado: String,
    version: Long,
    version_encolada: Long,
    ultimo_borrador_uuid: String?,
    comando_toma_uuid: String,
    borrador_semilla: String?,
    toma_conciliada: Long,
    geo: String?,
    creada_en: String,
    actualizada_en: String,
    cerrada_en: String?,
    comando_cierre_uuid: String?,
    secuencia_toma: Long?,
  ) -> T): Query<T> = NoEntregadasDeUsuarioQuery(usuario_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16)!!,
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getString(19),
      cursor.getLong(20)
    )
  }

  /**
   * Maps noEntregadasDeUsuario rows into Visita_local.
   */
  public fun noEntregadasDeUsuario(usuario_id: String): Query<Visita_local> =
      noEntregadasDeUsuario(usuario_id) { visita_id, org_id, huerta_id, usuario_id_, tipo, origen,
      borrador, evidencias, estado, version, version_encolada, ultimo_borrador_uuid,
      comando_toma_uuid, borrador_semilla, toma_conciliada, geo, creada_en, actualizada_en,
      cerrada_en, comando_cierre_uuid, secuencia_toma ->
    Visita_local(
      visita_id,
      org_id,
      huerta_id,
      usuario_id_,
      tipo,
      origen,
      borrador,
      evidencias,
      estado,
      version,
      version_encolada,
      ultimo_borrador_uuid,
      comando_toma_uuid,
      borrador_semilla,
      toma_conciliada,
      geo,
      creada_en,
      actualizada_en,
      cerrada_en,
      comando_cierre_uuid,
      secuencia_toma
    )
  }

  /**
   * Creates a new visit already in estado 'capturando'. The statement names only 13 columns, so
   * version, version_encolada, toma_conciliada and the remaining nullable columns take whatever
   * defaults the table declares. Only borrador_semilla may be null among the arguments.
   */
  public fun insertar(
    visita_id: String,
    org_id: String,
    huerta_id: String,
    usuario_id: String,
    tipo: String,
    origen: String,
    borrador: String,
    evidencias: String,
    comando_toma_uuid: String,
    borrador_semilla: String?,
    creada_en: String,
    actualizada_en: String,
  ): QueryResult<Long> {
    // Twelve placeholders are bound, one fewer than the column list, because estado is written as
    // the literal 'capturando' rather than as a parameter.
    val result = driver.execute(-123475929, """
    |INSERT INTO visita_local(visita_id, org_id, huerta_id, usuario_id, tipo, origen, borrador, evidencias, estado, comando_toma_uuid, borrador_semilla, creada_en, actualizada_en)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'capturando', ?, ?, ?, ?)
    """.trimMargin(), 12) {
          bindString(0, visita_id)
          bindString(1, org_id)
          bindString(2, huerta_id)
          bindString(3, usuario_id)
          bindString(4, tipo)
          bindString(5, origen)
          bindString(6, borrador)
          bindString(7, evidencias)
          bindString(8, comando_toma_uuid)
          // A null borrador_semilla binds SQL NULL, which the nullable borrador_semilla column
          // accepts.
          bindString(9, borrador_semilla)
          bindString(10, creada_en)
          bindString(11, actualizada_en)
        }
    // Notifying visita_local after the insert lets open visita_local queries such as enCaptura or
    // deHuerta show the new row; the same step follows every write in this class.
    notifyQueries(-123475929) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Replaces the draft and evidence text and bumps version by one, only while the visit is
   * 'capturando'. On a closed or no_entregada visit the update matches nothing and the returned
   * count is 0, so nothing is lost silently in the table, but the caller gets no error either.
   */
  public fun guardarBorrador(
    borrador: String,
    evidencias: String,
    actualizada_en: String,
    visita_id: String,
  ): QueryResult<Long> {
    // Because version grows and version_encolada does not, each successful save makes the visit
    // count as pending in contarConAvanceSinEncolar and conAvanceDeOrg until marcarEncolada
    // catches up.
    val result = driver.execute(1733006252, """
        |UPDATE visita_local SET borrador = ?, evidencias = ?, version = version + 1, actualizada_en = ?
        |WHERE visita_id = ? AND estado = 'capturando'
        """.trimMargin(), 4) {
          bindString(0, borrador)
          bindString(1, evidencias)
          bindString(2, actualizada_en)
          bindString(3, visita_id)
        }
    notifyQueries(1733006252) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Copies into the visit the outbox secuencia of the command whose client_uuid equals this
   * visit's comando_toma_uuid. It has to run after that outbox row exists; if no row matches, the
   * scalar subquery yields NULL and secuencia_toma is overwritten with NULL.
   */
  public fun anotarSecuenciaToma(visita_id: String): QueryResult<Long> {
    val result = driver.execute(1677119677, """
    |UPDATE visita_local
    |SET secuencia_toma = (SELECT o.secuencia FROM outbox o WHERE o.client_uuid = visita_local.comando_toma_uuid)
    |WHERE visita_id = ?
    """.trimMargin(), 1) {
          // Only visita_id is bound; the subquery reads comando_toma_uuid from the row being
          // updated through the visita_local reference.
          bindString(0, visita_id)
        }
    notifyQueries(1677119677) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Records which version has been queued and the uuid of the last draft command, with no estado
   * guard. For example, passing version_encolada equal to the visit's current version, say 5,
   * clears it from the pending-edit queries until the next version bump.
   */
  public fun marcarEncolada(
    version_encolada: Long,
    ultimo_borrador_uuid: String?,
    visita_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1105656166, """
        |UPDATE visita_local SET version_encolada = ?, ultimo_borrador_uuid = ? WHERE visita_id = ?
        """.trimMargin(), 3) {
          bindLong(0, version_encolada)
          // A null ultimo_borrador_uuid binds SQL NULL. recerrar only matches rows where this
          // column is NULL.
          bindString(1, ultimo_borrador_uuid)
          bindString(2, visita_id)
        }
    notifyQueries(-1105656166) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Bumps version and the update time without touching borrador or evidencias, so a capturing
   * visit becomes pending for queuing even though its text is unchanged. A visit that is not
   * 'capturando' is left alone.
   */
  public fun tocar(actualizada_en: String, visita_id: String): QueryResult<Long> {
    val result = driver.execute(2129899804, """
        |UPDATE visita_local SET version = version + 1, actualizada_en = ?
        |WHERE visita_id = ? AND estado = 'capturando'
        """.trimMargin(), 2) {
          bindString(0, actualizada_en)
          bindString(1, visita_id)
        }
    notifyQueries(2129899804) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Moves a capturing visit to the given estado and stores geo, cerrada_en and the closing command
   * uuid. A second call on the same visit matches no row because estado is no longer 'capturando',
   * so the first closure stands.
   */
  public fun cerrar(
    estado: String,
    geo: String?,
    cerrada_en: String?,
    comando_cierre_uuid: String?,
    visita_id: String,
  ): QueryResult<Long> {
    // version_encolada = version uses the row's current version, so after closing, version equals
    // version_encolada and the visit drops out of the pending-edit queries. reabrirTrasRechazo
    // keeps that equality, and recerrar depends on it.
    val result = driver.execute(1106916496, """
        |UPDATE visita_local SET estado = ?, geo = ?, cerrada_en = ?, version_encolada = version, comando_cierre_uuid = ?
        |WHERE visita_id = ? AND estado = 'capturando'
        """.trimMargin(), 5) {
          bindString(0, estado)
          bindString(1, geo)
          bindString(2, cerrada_en)
          bindString(3, comando_cierre_uuid)
          bindString(4, visita_id)
        }
    notifyQueries(1106916496) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Reopens every 'completada' or 'soltada' visit whose comando_cierre_uuid matches, so it can
   * touch several rows or none. cerrada_en and ultimo_borrador_uuid are cleared, but version and
   * version_encolada stay equal from cerrar. That leaves the row in the exact shape recerrar
   * checks for.
   */
  public fun reabrirTrasRechazo(actualizada_en: String, comando_cierre_uuid: String?): QueryResult<Long> {
    // The SQL text depends on the argument: with null it becomes IS ?, because = NULL never
    // matches in SQL, while IS NULL matches rows whose closing uuid is NULL. Since the text
    // varies, the statement is passed a null identifier, so the driver does not reuse one cached
    // statement for both forms.
    val result = driver.execute(null, """
    |UPDATE visita_local SET estado = 'capturando', cerrada_en = NULL, ultimo_borrador_uuid = NULL, actualizada_en = ?
    |WHERE comando_cierre_uuid ${ if (comando_cierre_uuid == null) "IS" else "=" } ? AND estado IN ('completada', 'soltada')
    """.trimMargin(), 2) {
          bindString(0, actualizada_en)
          // Binds the uuid or SQL NULL into the placeholder after IS or =.
          bindString(1, comando_cierre_uuid)
        }
    // Notification uses a fixed identifier even though execution did not; listeners are keyed by
    // the table name emitted here, not by the statement.
    notifyQueries(-135195932) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Restores a closure on a reopened visit only if nothing happened to it since reopening. It must
   * still be 'capturando' with the same closing uuid, its version must equal version_encolada (no
   * guardarBorrador, tocar or fusionarBorrador since), and ultimo_borrador_uuid must be NULL (no
   * marcarEncolada with a draft uuid since). For example, after reabrirTrasRechazo leaves version
   * 4 and encolada 4, one save makes version 5 and recerrar then updates 0 rows.
   */
  public fun recerrar(
    estado: String,
    cerrada_en: String?,
    actualizada_en: String,
    visita_id: String,
    comando_cierre_uuid: String?,
  ): QueryResult<Long> {
    // Uses the same IS/= switch as reabrirTrasRechazo so a null comando_cierre_uuid matches rows
    // where that column is NULL; the varying text again means a null statement identifier.
    val result = driver.execute(null, """
    |UPDATE visita_local SET estado = ?, cerrada_en = ?, actualizada_en = ?
    |WHERE visita_id = ? AND comando_cierre_uuid ${ if (comando_cierre_uuid == null) "IS" else "=" } ? AND estado = 'capturando'
    |  AND version = version_encolada AND ultimo_borrador_uuid IS NULL
    """.trimMargin(), 5) {
          bindString(0, estado)
          bindString(1, cerrada_en)
          bindString(2, actualizada_en)
          bindString(3, visita_id)
          // The closing uuid is bound last, matching the placeholder order in the WHERE clause
          // after visita_id.
          bindString(4, comando_cierre_uuid)
        }
    notifyQueries(-1473718973) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Overwrites draft and evidence with the server's copy and marks the take reconciled, only if
   * version is 0. Any local guardarBorrador, tocar or fusionarBorrador has raised version above 0,
   * and then this updates 0 rows, so local edits are never replaced. No estado guard applies.
   */
  public fun adoptarDelServidor(
    borrador: String,
    evidencias: String,
    actualizada_en: String,
    visita_id: String,
  ): QueryResult<Long> {
    // version is left untouched, so an adopted visit stays at 0 and a later adoptarDelServidor
    // call can still overwrite it until the user edits.
    val result = driver.execute(-632593637, """
        |UPDATE visita_local SET borrador = ?, evidencias = ?, toma_conciliada = 1, actualizada_en = ?
        |WHERE visita_id = ? AND version = 0
        """.trimMargin(), 4) {
          bindString(0, borrador)
          bindString(1, evidencias)
          bindString(2, actualizada_en)
          bindString(3, visita_id)
        }
    notifyQueries(-632593637) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Replaces draft and evidence and bumps version whatever the estado. Unlike guardarBorrador, it
   * also writes to closed or no_entregada rows, and on a capturing row it makes the visit pending
   * in the version comparisons.
   */
  public fun fusionarBorrador(
    borrador: String,
    evidencias: String,
    actualizada_en: String,
    visita_id: String,
  ): QueryResult<Long> {
    // The version + 1 in this statement is what makes merged content count as an unqueued change.
    val result = driver.execute(-1217665307, """
        |UPDATE visita_local SET borrador = ?, evidencias = ?, version = version + 1, actualizada_en = ? WHERE visita_id = ?
        """.trimMargin(), 4) {
          bindString(0, borrador)
          bindString(1, evidencias)
          bindString(2, actualizada_en)
          bindString(3, visita_id)
        }
    notifyQueries(-1217665307) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Sets toma_conciliada to 1 unconditionally, which drops the visit from porConciliar and
   * sinConciliarDeUsuario; calling it twice is harmless.
   */
  public fun marcarConciliada(visita_id: String): QueryResult<Long> {
    val result = driver.execute(1057244780, """
        |UPDATE visita_local SET toma_conciliada = 1 WHERE visita_id = ?
        """.trimMargin(), 1) {
          bindString(0, visita_id)
        }
    notifyQueries(1057244780) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Deletes the visit row; an unknown id deletes nothing and returns 0. Rows in outbox or
   * por_revisar that mention the visit are not touched by this statement.
   */
  public fun borrar(visita_id: String): QueryResult<Long> {
    val result = driver.execute(1087522555, """DELETE FROM visita_local WHERE visita_id = ?""", 1) {
          bindString(0, visita_id)
        }
    notifyQueries(1087522555) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Writes a full row with all 21 columns, for example one read back through todas. The caller
   * supplies estado, version and the flags exactly as they should be stored, since no column is
   * defaulted or guarded here.
   */
  public fun importar(
    visita_id: String,
    org_id: String,
    huerta_id: String,
    usuario_id: String,
    tipo: String,
    origen: String,
    borrador: String,
    evidencias: String,
    estado: String,
    version: Long,
    version_encolada: Long,
    ultimo_borrador_uuid: String?,
    comando_toma_uuid: String,
    borrador_semilla: String?,
    toma_conciliada: Long,
    geo: String?,
    creada_en: String,
    actualizada_en: String,
    cerrada_en: String?,
    comando_cierre_uuid: String?,
    secuencia_toma: Long?,
  ): QueryResult<Long> {
    // INSERT OR IGNORE makes a row that violates a uniqueness constraint be skipped without error,
    // returning 0 changes, so an existing local row is kept as is rather than overwritten.
    val result = driver.execute(-1087631853, """
    |INSERT OR IGNORE INTO visita_local(visita_id, org_id, huerta_id, usuario_id, tipo, origen, borrador, evidencias, estado, version,
    |  version_encolada, ultimo_borrador_uuid, comando_toma_uuid, borrador_semilla, toma_conciliada, geo, creada_en, actualizada_en,
    |  cerrada_en, comando_cierre_uuid, secuencia_toma)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 21) {
          bindString(0, visita_id)
          bindString(1, org_id)
          bindString(2, huerta_id)
          bindString(3, usuario_id)
          bindString(4, tipo)
          bindString(5, origen)
          bindString(6, borrador)
          bindString(7, evidencias)
          bindString(8, estado)
          bindLong(9, version)
          bindLong(10, version_encolada)
          bindString(11, ultimo_borrador_uuid)
          bindString(12, comando_toma_uuid)
          bindString(13, borrador_semilla)
          bindLong(14, toma_conciliada)
          bindString(15, geo)
          bindString(16, creada_en)
          bindString(17, actualizada_en)
          bindString(18, cerrada_en)
          bindString(19, comando_cierre_uuid)
          // A null secuencia_toma binds SQL NULL, matching the nullable Long read back at index
          // 20.
          bindLong(20, secuencia_toma)
        }
    notifyQueries(-1087631853) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Forces estado to 'no_entregada' from any state and refreshes actualizada_en; the row then
   * shows up in noEntregadasDeUsuario and leaves the 'capturando' queries.
   */
  public fun marcarNoEntregada(actualizada_en: String, visita_id: String): QueryResult<Long> {
    val result = driver.execute(251350273, """
        |UPDATE visita_local SET estado = 'no_entregada', actualizada_en = ? WHERE visita_id = ?
        """.trimMargin(), 2) {
          bindString(0, actualizada_en)
          bindString(1, visita_id)
        }
    notifyQueries(251350273) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Moves a visit out of 'no_entregada' into the caller's estado; any other current estado makes
   * it a no-op returning 0.
   */
  public fun restaurarTrasArchivo(
    estado: String,
    actualizada_en: String,
    visita_id: String,
  ): QueryResult<Long> {
    // version and version_encolada are not changed here, so if the caller restores to
    // 'capturando', the pending-edit queries see the same comparison the row had before.
    val result = driver.execute(2070478942, """
        |UPDATE visita_local SET estado = ?, actualizada_en = ? WHERE visita_id = ? AND estado = 'no_entregada'
        """.trimMargin(), 3) {
          bindString(0, estado)
          bindString(1, actualizada_en)
          bindString(2, visita_id)
        }
    notifyQueries(2070478942) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Stores draft and evidence on a no_entregada visit without bumping version or actualizada_en,
   * so the write never makes the row look like a pending edit. Rows in other states are left
   * unchanged.
   */
  public fun anotarCapturaNoEntregada(
    borrador: String,
    evidencias: String,
    visita_id: String,
  ): QueryResult<Long> {
    // Only borrador and evidencias are set, keeping the timestamps as marcarNoEntregada left them.
    val result = driver.execute(1420492850, """
        |UPDATE visita_local SET borrador = ?, evidencias = ? WHERE visita_id = ? AND estado = 'no_entregada'
        """.trimMargin(), 3) {
          bindString(0, borrador)
          bindString(1, evidencias)
          bindString(2, visita_id)
        }
    notifyQueries(1420492850) { emit ->
      emit("visita_local")
    }
    return result
  }

  /**
   * Runs the single-visit lookup for una. The Query base calls execute each time results are
   * requested, and listeners added here are attached to visita_local in the driver.
   */
  private inner class UnaQuery<out T : Any>(
    public val visita_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on visita_local alone is what makes this query refresh after any of the writes
     * above, since each of them emits that table name.
     */
    public override fun addListener(listener: Listener) {
      driver.addListener("visita_local", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("visita_local", listener = listener)
    }

    /**
     * Binds the one visita_id placeholder. The column list fixes the positions that the mapper in
     * una reads by index.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1092753589,
        """SELECT visita_local.visita_id, visita_local.org_id, visita_local.huerta_id, visita_local.usuario_id, visita_local.tipo, visita_local.origen, visita_local.borrador, visita_local.evidencias, visita_local.estado, visita_local.version, visita_local.version_encolada, visita_local.ultimo_borrador_uuid, visita_local.comando_toma_uuid, visita_local.borrador_semilla, visita_local.toma_conciliada, visita_local.geo, visita_local.creada_en, visita_local.actualizada_en, visita_local.cerrada_en, visita_local.comando_cierre_uuid, visita_local.secuencia_toma FROM visita_local WHERE visita_id = ?""",
        mapper, 1) {
      bindString(0, visita_id)
    }

    /**
     * The label combines the source file and query name and shows up when the query is printed,
     * for example in logs.
     */
    public override fun toString(): String = "Visita.sq:una"
  }

  /**
   * Backs deHuerta with two bound parameters, refreshing on visita_local changes.
   */
  private inner class DeHuertaQuery<out T : Any>(
    public val usuario_id: String,
    public val huerta_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("visita_local", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("visita_local", listener = listener)
    }

    /**
     * ORDER BY visita_id DESC sorts by the id's text value, so the order reflects the ids
     * themselves rather than creation time.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-861857339,
        """SELECT visita_local.visita_id, visita_local.org_id, visita_local.huerta_id, visita_local.usuario_id, visita_local.tipo, visita_local.origen, visita_local.borrador, visita_local.evidencias, visita_local.estado, visita_local.version, visita_local.version_encolada, visita_local.ultimo_borrador_uuid, visita_local.comando_toma_uuid, visita_local.borrador_semilla, visita_local.toma_conciliada, visita_local.geo, visita_local.creada_en, visita_local.actualizada_en, visita_local.cerrada_en, visita_local.comando_cierre_uuid, visita_local.secuencia_toma FROM visita_local WHERE usuario_id = ? AND huerta_id = ? ORDER BY visita_id DESC""",
        mapper, 2) {
      bindString(0, usuario_id)
      bindString(1, huerta_id)
    }

    public override fun toString(): String = "Visita.sq:deHuerta"
  }

  /**
   * Backs enCaptura, refreshing on visita_local changes.
   */
  private inner class EnCapturaQuery<out T : Any>(
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("visita_local", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("visita_local", listener = listener)
    }

    /**
     * actualizada_en is a text column, so "latest first" holds only as far as the stored strings
     * sort in time order.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-659751300,
        """SELECT visita_local.visita_id, visita_local.org_id, visita_local.huerta_id, visita_local.usuario_id, visita_local.tipo, visita_local.origen, visita_local.borrador, visita_local.evidencias, visita_local.estado, visita_local.version, visita_local.version_encolada, visita_local.ultimo_borrador_uuid, visita_local.comando_toma_uuid, visita_local.borrador_semilla, visita_local.toma_conciliada, visita_local.geo, visita_local.creada_en, visita_local.actualizada_en, visita_local.cerrada_en, visita_local.comando_cierre_uuid, visita_local.secuencia_toma FROM visita_local WHERE usuario_id = ? AND estado = 'capturando' ORDER BY actualizada_en DESC""",
        mapper, 1) {
      bindString(0, usuario_id)
    }

    public override fun toString(): String = "Visita.sq:enCaptura"
  }

  /**
   * Backs noEntregadasDeUsuario, listening on visita_local.
   */
  private inner class NoEntregadasDeUsuarioQuery<out T : Any>(
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("visita_local", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("visita_local", listener = listener)
    }

    /**
     * The visits that marcarNoEntregada moved to 'no_entregada' for this user.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1378503718,
        """SELECT visita_local.visita_id, visita_local.org_id, visita_local.huerta_id, visita_local.usuario_id, visita_local.tipo, visita_local.origen, visita_local.borrador, visita_local.evidencias, visita_local.estado, visita_local.version, visita_local.version_encolada, visita_local.ultimo_borrador_uuid, visita_local.comando_toma_uuid, visita_local.borrador_semilla, visita_local.toma_conciliada, visita_local.geo, visita_local.creada_en, visita_local.actualizada_en, visita_local.cerrada_en, visita_local.comando_cierre_uuid, visita_local.secuencia_toma FROM visita_local WHERE usuario_id = ? AND estado = 'no_entregada'""",
        mapper, 1) {
      // Binds the user id to the single placeholder; estado is fixed in the SQL text.
      bindString(0, usuario_id)
    }

    public override fun toString(): String = "Visita.sq:noEntregadasDeUsuario"
  }

  /**
   * Backs sinHuerta; unlike the other visit queries, it depends on a second table.
   */
  private inner class SinHuertaQuery<out T : Any>(
    public val usuario: String,
    public val entidadHuertas: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on conjunto_trabajo as well means that adding or removing a huerta there changes
     * which visits this query returns, even though no visit row changed.
     */
    public override fun addListener(listener: Listener) {
      driver.addListener("visita_local", "conjunto_trabajo", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("visita_local", "conjunto_trabajo", listener = listener)
    }

    /**
     * NOT EXISTS keeps a visit only when no conjunto_trabajo row has the given entidad and an id
     * equal to the visit's huerta_id; an empty conjunto_trabajo returns every capturing visit of
     * the user.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1522035326, """
    |SELECT v.visita_id, v.org_id, v.huerta_id, v.usuario_id, v.tipo, v.origen, v.borrador, v.evidencias, v.estado, v.version, v.version_encolada, v.ultimo_borrador_uuid, v.comando_toma_uuid, v.borrador_semilla, v.toma_conciliada, v.geo, v.creada_en, v.actualizada_en, v.cerrada_en, v.comando_cierre_uuid, v.secuencia_toma FROM visita_local v
    |WHERE v.usuario_id = ? AND v.estado = 'capturando'
    |  AND NOT EXISTS (SELECT 1 FROM conjunto_trabajo c WHERE c.entidad = ? AND c.id = v.huerta_id)
    |ORDER BY v.actualizada_en DESC
    """.trimMargin(), mapper, 2) {
      // usuario fills v.usuario_id and entidadHuertas fills c.entidad, in that order.
      bindString(0, usuario)
      bindString(1, entidadHuertas)
    }

    public override fun toString(): String = "Visita.sq:sinHuerta"
  }

  /**
   * Backs comandosDeVisita and listens on outbox only. None of the writes in this class notify
   * outbox, so this query refreshes only when something writing outbox emits that table.
   */
  private inner class ComandosDeVisitaQuery<out T : Any>(
    public val visita: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * A row qualifies when its client_uuid equals the visit id, or when its payload text contains
     * "visit_id":"<id>" exactly. A payload serialized with spaces around the colon would not match
     * the pattern.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-562780658, """
    |SELECT outbox.secuencia, outbox.client_uuid, outbox.kind, outbox.org_id, outbox.usuario_id, outbox.captured_at, outbox.gps_fix_at, outbox.schema_version, outbox.payload, outbox.resumen, outbox.huerta_id, outbox.intentos, outbox.ultimo_error, outbox.ultimo_intento, outbox.subido_en, outbox.estado_servidor, outbox.respuesta_servidor, outbox.intentos_error_interno FROM outbox
    |WHERE client_uuid = ? OR payload LIKE '%"visit_id":"' || ? || '"%'
    |ORDER BY secuencia
    """.trimMargin(), mapper, 2) {
      // The same visit string is bound twice, once for the equality test and once for the
      // concatenated LIKE pattern.
      bindString(0, visita)
      bindString(1, visita)
    }

    public override fun toString(): String = "Visita.sq:comandosDeVisita"
  }

  /**
   * Backs lecturasDeVisita, listening on outbox.
   */
  private inner class LecturasDeVisitaQuery<out T : Any>(
    public val visita: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * Unlike comandosDeVisita, there is no client_uuid test here: a reading is found only through
     * its payload text and its kind.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(694944813, """
    |SELECT outbox.secuencia, outbox.client_uuid, outbox.kind, outbox.org_id, outbox.usuario_id, outbox.captured_at, outbox.gps_fix_at, outbox.schema_version, outbox.payload, outbox.resumen, outbox.huerta_id, outbox.intentos, outbox.ultimo_error, outbox.ultimo_intento, outbox.subido_en, outbox.estado_servidor, outbox.respuesta_servidor, outbox.intentos_error_interno FROM outbox
    |WHERE kind = 'lectura.registrar' AND payload LIKE '%"visit_id":"' || ? || '"%'
    |ORDER BY secuencia
    """.trimMargin(), mapper, 1) {
      bindString(0, visita)
    }

    public override fun toString(): String = "Visita.sq:lecturasDeVisita"
  }

  /**
   * Backs pendientesDeVisita; its single-column count result is read with getLong(0)!!, which is
   * safe since count(*) always yields one non-null row.
   */
  private inner class PendientesDeVisitaQuery<out T : Any>(
    public val visita: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * The parentheses make the OR apply inside subido_en IS NULL, so uploaded rows are excluded
     * whichever way they link to the visit.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(813247215, """
    |SELECT count(*) FROM outbox
    |WHERE subido_en IS NULL AND (client_uuid = ? OR payload LIKE '%"visit_id":"' || ? || '"%')
    """.trimMargin(), mapper, 2) {
      bindString(0, visita)
      bindString(1, visita)
    }

    public override fun toString(): String = "Visita.sq:pendientesDeVisita"
  }

  /**
   * Backs rechazosDeVisita and listens on por_revisar, so rejections filed there refresh it.
   */
  private inner class RechazosDeVisitaQuery<out T : Any>(
    public val visita: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("por_revisar", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("por_revisar", listener = listener)
    }

    /**
     * Applies the same client_uuid or payload match as comandosDeVisita, but against por_revisar,
     * ordered by the rechazado_en text newest first.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1376009303, """
    |SELECT por_revisar.client_uuid, por_revisar.kind, por_revisar.org_id, por_revisar.usuario_id, por_revisar.captured_at, por_revisar.gps_fix_at, por_revisar.schema_version, por_revisar.payload, por_revisar.resumen, por_revisar.huerta_id, por_revisar.motivo, por_revisar.respuesta_servidor, por_revisar.rechazado_en, por_revisar.archivado_en, por_revisar.secuencia FROM por_revisar
    |WHERE client_uuid = ? OR payload LIKE '%"visit_id":"' || ? || '"%'
    |ORDER BY rechazado_en DESC
    """.trimMargin(), mapper, 2) {
      bindString(0, visita)
      bindString(1, visita)
    }

    public override fun toString(): String = "Visita.sq:rechazosDeVisita"
  }

  /**
   * Backs sinConciliarDeUsuario, listening on visita_local, so marcarConciliada or
   * anotarSecuenciaToma refresh it.
   */
  private inner class SinConciliarDeUsuarioQuery<out T : Any>(
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("visita_local", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("visita_local", listener = listener)
    }

    /**
     * Selects unqualified columns in the order visita_id, comando_toma_uuid, secuencia_toma,
     * matching the three positional reads in sinConciliarDeUsuario.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-483483950,
        """SELECT visita_id, comando_toma_uuid, secuencia_toma FROM visita_local WHERE usuario_id = ? AND origen = 'tomada' AND toma_conciliada = 0""",
        mapper, 1) {
      bindString(0, usuario_id)
    }

    public override fun toString(): String = "Visita.sq:sinConciliarDeUsuario"
  }

  /**
   * Backs conAvanceDeOrg, listening on visita_local so each version bump or marcarEncolada
   * re-evaluates it.
   */
  private inner class ConAvanceDeOrgQuery<out T : Any>(
    public val usuario_id: String,
    public val org_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("visita_local", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("visita_local", listener = listener)
    }

    /**
     * version > version_encolada compares the two integer columns of the same row; equality, as
     * left by cerrar or a full marcarEncolada, means nothing is pending.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1591605030, """
    |SELECT visita_local.visita_id, visita_local.org_id, visita_local.huerta_id, visita_local.usuario_id, visita_local.tipo, visita_local.origen, visita_local.borrador, visita_local.evidencias, visita_local.estado, visita_local.version, visita_local.version_encolada, visita_local.ultimo_borrador_uuid, visita_local.comando_toma_uuid, visita_local.borrador_semilla, visita_local.toma_conciliada, visita_local.geo, visita_local.creada_en, visita_local.actualizada_en, visita_local.cerrada_en, visita_local.comando_cierre_uuid, visita_local.secuencia_toma FROM visita_local
    |WHERE usuario_id = ? AND org_id = ? AND estado = 'capturando' AND version > version_encolada
    """.trimMargin(), mapper, 2) {
      bindString(0, usuario_id)
      bindString(1, org_id)
    }

    public override fun toString(): String = "Visita.sq:conAvanceDeOrg"
  }
}
