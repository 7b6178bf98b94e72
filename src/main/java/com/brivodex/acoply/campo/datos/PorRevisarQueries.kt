/*
 * Reads and writes the por_revisar table, whose rows carry an outbox entry's fields plus motivo,
 * respuesta_servidor, rechazado_en and archivado_en, and moves rows between it and the outbox
 * table. Each read returns a Query whose mapper reads the fifteen columns by position, so a SELECT
 * list and its mapper indexes must change together. Every generic read takes a caller mapper, and
 * its companion overload builds Por_revisar, ProcedenciaDeVisita or Textos with it. Parameterised
 * reads go through private inner Query classes that listen on the por_revisar key, and each write
 * calls notifyQueries afterwards so listening queries run again.
 */
package com.brivodex.acoply.campo.datos

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the driver and notifyQueries used by every write below, so these
 * statements can also run inside a transaction opened on this object.
 */
public class PorRevisarQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the user's rows whose archivado_en is NULL, newest rechazado_en first and client_uuid
   * descending on ties, with rechazado_en compared as text. Columns 5, 9, 10, 11, 13 and 14 are
   * read without !!, so they may be null; a NULL in any other column makes the !! throw while
   * mapping that row.
   */
  public fun <T : Any> abiertosDeUsuario(usuario_id: String, mapper: (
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
  ) -> T): Query<T> = AbiertosDeUsuarioQuery(usuario_id) { cursor ->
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
   * The lambda calls its fourth argument usuario_id_ because usuario_id is already this method's
   * parameter, so Por_revisar gets the row's value rather than the argument.
   */
  public fun abiertosDeUsuario(usuario_id: String): Query<Por_revisar> = abiertosDeUsuario(usuario_id) { client_uuid, kind, org_id, usuario_id_, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, motivo, respuesta_servidor, rechazado_en, archivado_en, secuencia ->
    Por_revisar(
      client_uuid,
      kind,
      org_id,
      usuario_id_,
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
   * Lists the user's unarchived rows for one huerta, or for none when huerta_id is null, ordered
   * by client_uuid descending only.
   */
  public fun <T : Any> deHuerta(
    usuario_id: String,
    huerta_id: String?,
    mapper: (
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
    ) -> T,
  ): Query<T> = DeHuertaQuery(usuario_id, huerta_id) { cursor ->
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
   * Both usuario_id_ and huerta_id_ carry a trailing underscore so they do not clash with this
   * method's parameters of the same names.
   */
  public fun deHuerta(usuario_id: String, huerta_id: String?): Query<Por_revisar> = deHuerta(usuario_id, huerta_id) { client_uuid, kind, org_id, usuario_id_, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id_, motivo, respuesta_servidor, rechazado_en, archivado_en, secuencia ->
    Por_revisar(
      client_uuid,
      kind,
      org_id,
      usuario_id_,
      captured_at,
      gps_fix_at,
      schema_version,
      payload,
      resumen,
      huerta_id_,
      motivo,
      respuesta_servidor,
      rechazado_en,
      archivado_en,
      secuencia
    )
  }

  /**
   * Unlike abiertosDeUsuario, this applies no archivado_en filter, so archived rows are returned
   * too, in the same rechazado_en DESC, client_uuid DESC order.
   */
  public fun <T : Any> deUsuario(usuario_id: String, mapper: (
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
  ) -> T): Query<T> = DeUsuarioQuery(usuario_id) { cursor ->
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
   * Builds a Por_revisar from each row that deUsuario returns, renaming the fourth argument so it
   * does not clash with the usuario_id parameter.
   */
  public fun deUsuario(usuario_id: String): Query<Por_revisar> = deUsuario(usuario_id) { client_uuid, kind, org_id, usuario_id_, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, motivo, respuesta_servidor, rechazado_en, archivado_en, secuencia ->
    Por_revisar(
      client_uuid,
      kind,
      org_id,
      usuario_id_,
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
   * Maps the three columns usuario_id, org_id and huerta_id; only huerta_id may be null, and each
   * of the others is forced with !!.
   */
  public fun <T : Any> procedenciaDeVisita(visita: String, mapper: (
    usuario_id: String,
    org_id: String,
    huerta_id: String?,
  ) -> T): Query<T> = ProcedenciaDeVisitaQuery(visita) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  /**
   * Wraps the single row that procedenciaDeVisita finds in a ProcedenciaDeVisita; the query yields
   * no row when nothing matches.
   */
  public fun procedenciaDeVisita(visita: String): Query<ProcedenciaDeVisita> =
      procedenciaDeVisita(visita) { usuario_id, org_id, huerta_id ->
    ProcedenciaDeVisita(
      usuario_id,
      org_id,
      huerta_id
    )
  }

  /**
   * Selects the user's rows whose respuesta_servidor holds the text "no_entregada":{ , in
   * secuencia then client_uuid order, with archived rows included; contarNoEntregadas counts the
   * same set of rows.
   */
  public fun <T : Any> noEntregadasDeUsuario(usuario_id: String, mapper: (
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
  ) -> T): Query<T> = NoEntregadasDeUsuarioQuery(usuario_id) { cursor ->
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
   * Builds a Por_revisar from each row that noEntregadasDeUsuario returns, in the same order.
   */
  public fun noEntregadasDeUsuario(usuario_id: String): Query<Por_revisar> =
      noEntregadasDeUsuario(usuario_id) { client_uuid, kind, org_id, usuario_id_, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, motivo, respuesta_servidor, rechazado_en, archivado_en, secuencia ->
    Por_revisar(
      client_uuid,
      kind,
      org_id,
      usuario_id_,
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
   * Reads payload and respuesta_servidor from every row without filter or ORDER BY, so the row
   * order is whatever SQLite returns. This Query is built directly with the table key and SQL text
   * rather than through an inner class, since it has no parameters to bind.
   */
  public fun <T : Any> textos(mapper: (payload: String, respuesta_servidor: String?) -> T):
      Query<T> = Query(-188_578_941, arrayOf("por_revisar"), driver, "PorRevisar.sq", "textos",
      "SELECT payload, respuesta_servidor FROM por_revisar") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  /**
   * Wraps each payload and respuesta_servidor pair in a Textos.
   */
  public fun textos(): Query<Textos> = textos { payload, respuesta_servidor ->
    Textos(
      payload,
      respuesta_servidor
    )
  }

  /**
   * Cuenta las entradas del usuario cuya `respuesta_servidor` contiene un objeto
   * `"no_entregada"`, buscando la clave literal con `instr`.
   */
  public fun contarNoEntregadas(usuario_id: String): Query<Long> = ContarNoEntregadasQuery(usuario_id)
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Looks up one row by client_uuid, with no usuario_id condition, so it finds the row whichever
   * user owns it.
   */
  public fun <T : Any> uno(client_uuid: String, mapper: (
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
  ) -> T): Query<T> = UnoQuery(client_uuid) { cursor ->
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
   * Renames the first argument to client_uuid_ so it does not clash with the lookup parameter,
   * then builds a Por_revisar.
   */
  public fun uno(client_uuid: String): Query<Por_revisar> = uno(client_uuid) { client_uuid_, kind,
      org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id,
      motivo, respuesta_servidor, rechazado_en, archivado_en, secuencia ->
    Por_revisar(
      client_uuid_,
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
   * Rechazos por `regla_violada` de las acciones de visita cuya `respuesta_servidor`
   * menciona `sha256`, sobre toda la tabla.
   */
  public fun rechazosDeHuella(): Query<Por_revisar> = rechazosDeHuella { client_uuid, kind, org_id,
      usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, motivo,
      respuesta_servidor, rechazado_en, archivado_en, secuencia ->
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
   * LIKE in SQLite ignores ASCII case by default, so a respuesta_servidor containing SHA256
   * matches as well. A NULL respuesta_servidor never matches, because LIKE on NULL is NULL.
   */
  public fun <T : Any> rechazosDeHuella(mapper: (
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
  ) -> T): Query<T> = Query(1_334_504_657, arrayOf("por_revisar"), driver, "PorRevisar.sq",
      "rechazosDeHuella", """
      |SELECT por_revisar.client_uuid, por_revisar.kind, por_revisar.org_id, por_revisar.usuario_id, por_revisar.captured_at, por_revisar.gps_fix_at, por_revisar.schema_version, por_revisar.payload, por_revisar.resumen, por_revisar.huerta_id, por_revisar.motivo, por_revisar.respuesta_servidor, por_revisar.rechazado_en, por_revisar.archivado_en, por_revisar.secuencia FROM por_revisar
      |WHERE motivo = 'regla_violada' AND kind IN ('visita.borrador', 'visita.completar', 'visita.soltar')
      |  AND respuesta_servidor LIKE '%sha256%'
      """.trimMargin()) { cursor ->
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
   * Generic form of fueraDeAlcanceDeOrg, which matches the org_id column against the argument as
   * well as usuario_id and motivo.
   */
  public fun <T : Any> fueraDeAlcanceDeOrg(
    usuario_id: String,
    org_id: String,
    mapper: (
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
    ) -> T,
  ): Query<T> = FueraDeAlcanceDeOrgQuery(usuario_id, org_id) { cursor ->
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
   * Entradas sin archivar del usuario en `org_id` rechazadas con motivo
   * `org_fuera_de_alcance`.
   */
  public fun fueraDeAlcanceDeOrg(usuario_id: String, org_id: String): Query<Por_revisar> =
      fueraDeAlcanceDeOrg(usuario_id, org_id) { client_uuid, kind, org_id_, usuario_id_,
      captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, motivo,
      respuesta_servidor, rechazado_en, archivado_en, secuencia ->
    Por_revisar(
      client_uuid,
      kind,
      org_id_,
      usuario_id_,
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
   * Reads the whole table in secuencia then client_uuid order. SQLite sorts NULL first when
   * ascending, so rows added by importar, whose secuencia is NULL, come before every sequenced
   * row.
   */
  public fun <T : Any> todos(mapper: (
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
  ) -> T): Query<T> = Query(-698_541_317, arrayOf("por_revisar"), driver, "PorRevisar.sq", "todos",
      "SELECT por_revisar.client_uuid, por_revisar.kind, por_revisar.org_id, por_revisar.usuario_id, por_revisar.captured_at, por_revisar.gps_fix_at, por_revisar.schema_version, por_revisar.payload, por_revisar.resumen, por_revisar.huerta_id, por_revisar.motivo, por_revisar.respuesta_servidor, por_revisar.rechazado_en, por_revisar.archivado_en, por_revisar.secuencia FROM por_revisar ORDER BY secuencia, client_uuid") {
      // Indexes 0 to 14 follow the SELECT list above one for one, so adding or reordering a column
      // means shifting these reads too.
      cursor ->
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
   * Builds a Por_revisar from each row in the table, for callers that need the full contents.
   */
  public fun todos(): Query<Por_revisar> = todos { client_uuid, kind, org_id, usuario_id,
      captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, motivo,
      respuesta_servidor, rechazado_en, archivado_en, secuencia ->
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
   * Copies the outbox row that has this client_uuid into por_revisar, adding the three given
   * values; the outbox row itself is not deleted here.
   */
  public fun moverDesdeOutbox(
    motivo: String?,
    respuesta_servidor: String?,
    rechazado_en: String,
    client_uuid: String,
  ): QueryResult<Long> {
    // INSERT OR REPLACE swaps out an existing por_revisar row on conflict. archivado_en is not in
    // the column list, so the new row takes the column default instead of keeping an earlier
    // archive mark. If no outbox row matches, nothing is inserted.
    val result = driver.execute(-100_748_959, """
    |INSERT OR REPLACE INTO por_revisar(client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, motivo, respuesta_servidor, rechazado_en, secuencia)
    |SELECT client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, ?, ?, ?, secuencia
    |FROM outbox WHERE client_uuid = ?
    """.trimMargin(), 4) {
      // Indexes follow the order of the placeholders in the text: the three in the SELECT list
      // first, and then the one in the WHERE clause.
      bindString(0, motivo)
      bindString(1, respuesta_servidor)
      bindString(2, rechazado_en)
      bindString(3, client_uuid)
    }
    // Only the por_revisar key is emitted, although the statement reads outbox, because only
    // por_revisar is written.
    notifyQueries(-100_748_959) { emit ->
      emit("por_revisar")
    }
    // The driver's result is the count of rows the statement changed, so 0 means that client_uuid
    // had no outbox row.
    return result
  }

  /**
   * Sets respuesta_servidor and archivado_en together, and only when both client_uuid and
   * usuario_id match, so a uuid owned by another user changes nothing and the result is 0.
   */
  public fun marcarNoEntregada(
    respuesta_servidor: String?,
    archivado_en: String?,
    client_uuid: String,
    usuario_id: String,
  ): QueryResult<Long> {
    // Both values replace the stored ones even when null: a null respuesta_servidor erases the
    // stored text, and that row then drops out of noEntregadasDeUsuario and contarNoEntregadas.
    val result = driver.execute(1_882_351_852,
        """UPDATE por_revisar SET respuesta_servidor = ?, archivado_en = ? WHERE client_uuid = ? AND usuario_id = ?""",
        4) {
      bindString(0, respuesta_servidor)
      bindString(1, archivado_en)
      bindString(2, client_uuid)
      bindString(3, usuario_id)
    }
    notifyQueries(1_882_351_852) { emit ->
      emit("por_revisar")
    }
    return result
  }

  /**
   * Clears archivado_en so the row appears again in abiertosDeUsuario and deHuerta, and replaces
   * respuesta_servidor in the same statement.
   */
  public fun devolverDelArchivo(
    respuesta_servidor: String?,
    client_uuid: String,
    usuario_id: String,
  ): QueryResult<Long> {
    // Passing a null respuesta_servidor stores NULL. instr on NULL yields NULL, which is not
    // greater than 0, so such a row is no longer counted as no_entregada.
    val result = driver.execute(379_007_876,
        """UPDATE por_revisar SET respuesta_servidor = ?, archivado_en = NULL WHERE client_uuid = ? AND usuario_id = ?""",
        3) {
      bindString(0, respuesta_servidor)
      bindString(1, client_uuid)
      bindString(2, usuario_id)
    }
    notifyQueries(379_007_876) { emit ->
      emit("por_revisar")
    }
    return result
  }

  /**
   * Leaves respuesta_servidor unchanged. A null archivado_en un-archives the row, so the same
   * method both sets and clears the mark.
   */
  public fun archivar(
    archivado_en: String?,
    client_uuid: String,
    usuario_id: String,
  ): QueryResult<Long> {
    // The usuario_id condition limits the change to the owner's row; a mismatch updates nothing
    // and the result is 0.
    val result = driver.execute(-1_549_215_066,
        """UPDATE por_revisar SET archivado_en = ? WHERE client_uuid = ? AND usuario_id = ?""", 3) {
      bindString(0, archivado_en)
      bindString(1, client_uuid)
      bindString(2, usuario_id)
    }
    notifyQueries(-1_549_215_066) { emit ->
      emit("por_revisar")
    }
    return result
  }

  /**
   * Copies the row back into outbox with the same secuencia, or NULL for rows added by importar.
   * The por_revisar row stays, so taking it out needs a separate quitar call.
   */
  public fun reencolar(client_uuid: String): QueryResult<Long> {
    // This is a plain INSERT, so a conflict with an existing outbox row fails the statement
    // instead of replacing that row.
    val result = driver.execute(-683_636_701, """
    |INSERT INTO outbox(secuencia, client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id)
    |SELECT secuencia, client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id
    |FROM por_revisar WHERE client_uuid = ?
    """.trimMargin(), 1) {
      bindString(0, client_uuid)
    }
    // Only the outbox key is emitted, because por_revisar is not modified and its listeners have
    // nothing to refresh.
    notifyQueries(-683_636_701) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Deletes by client_uuid alone, with no usuario_id check, unlike archivar and the other updates;
   * the result is 0 when no row has that uuid.
   */
  public fun quitar(client_uuid: String): QueryResult<Long> {
    val result = driver.execute(-260_137_358, """DELETE FROM por_revisar WHERE client_uuid = ?""",
        1) {
      bindString(0, client_uuid)
    }
    notifyQueries(-260_137_358) { emit ->
      emit("por_revisar")
    }
    return result
  }

  /**
   * Inserts a full row from its separate values instead of copying it from outbox, always with a
   * NULL secuencia.
   */
  public fun importar(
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
  ): QueryResult<Long> {
    // INSERT OR IGNORE skips a row that breaks a table constraint without raising an error and
    // returns 0, so importing the same row twice leaves the first copy in place.
    val result = driver.execute(-255_275_576, """
    |INSERT OR IGNORE INTO por_revisar(client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen,
    |  huerta_id, motivo, respuesta_servidor, rechazado_en, archivado_en, secuencia)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL)
    """.trimMargin(), 14) {
      bindString(0, client_uuid)
      bindString(1, kind)
      bindString(2, org_id)
      bindString(3, usuario_id)
      bindString(4, captured_at)
      bindString(5, gps_fix_at)
      // schema_version is the only value bound as a long; every other column, including the
      // nullable ones, is bound as a string.
      bindLong(6, schema_version)
      bindString(7, payload)
      bindString(8, resumen)
      bindString(9, huerta_id)
      bindString(10, motivo)
      bindString(11, respuesta_servidor)
      bindString(12, rechazado_en)
      bindString(13, archivado_en)
    }
    notifyQueries(-255_275_576) { emit ->
      emit("por_revisar")
    }
    return result
  }

  /**
   * Holds the usuario_id argument and runs abiertosDeUsuario each time the Query is executed, so a
   * re-run after a notification uses the same argument again.
   */
  private inner class AbiertosDeUsuarioQuery<out T : Any>(
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the por_revisar key, the same key the writes emit, so any write to the table
     * notifies this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("por_revisar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("por_revisar", listener = listener)
    }

    /**
     * trimMargin removes the leading margin up to each | before the text reaches the driver; the
     * mapper here is the cursor-to-QueryResult function that the Query base class supplies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_829_627_288, """
    |SELECT por_revisar.client_uuid, por_revisar.kind, por_revisar.org_id, por_revisar.usuario_id, por_revisar.captured_at, por_revisar.gps_fix_at, por_revisar.schema_version, por_revisar.payload, por_revisar.resumen, por_revisar.huerta_id, por_revisar.motivo, por_revisar.respuesta_servidor, por_revisar.rechazado_en, por_revisar.archivado_en, por_revisar.secuencia FROM por_revisar WHERE usuario_id = ? AND archivado_en IS NULL ORDER BY rechazado_en DESC, client_uuid DESC
    """.trimMargin(), mapper, 1) {
      // The only placeholder is usuario_id; archivado_en IS NULL needs no argument.
      bindString(0, usuario_id)
    }

    override fun toString(): String = "PorRevisar.sq:abiertosDeUsuario"
  }

  /**
   * Keeps huerta_id nullable because the statement text depends on whether it is null.
   */
  private inner class DeHuertaQuery<out T : Any>(
    public val usuario_id: String,
    public val huerta_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("por_revisar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("por_revisar", listener = listener)
    }

    /**
     * A null huerta_id produces huerta_id IS ? and a non-null one produces huerta_id = ?. Binding
     * NULL to = would match no row, whereas IS NULL matches rows with no huerta. Because the text
     * differs between the two cases, this call passes null as its identifier, while every other
     * statement here passes a fixed number.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT por_revisar.client_uuid, por_revisar.kind, por_revisar.org_id, por_revisar.usuario_id, por_revisar.captured_at, por_revisar.gps_fix_at, por_revisar.schema_version, por_revisar.payload, por_revisar.resumen, por_revisar.huerta_id, por_revisar.motivo, por_revisar.respuesta_servidor, por_revisar.rechazado_en, por_revisar.archivado_en, por_revisar.secuencia FROM por_revisar WHERE usuario_id = ? AND huerta_id ${ if (huerta_id == null) "IS" else "=" } ? AND archivado_en IS NULL ORDER BY client_uuid DESC""",
        mapper, 2) {
          bindString(0, usuario_id)
          // bindString receives null when huerta_id is null, which fills the IS ? placeholder with
          // NULL.
          bindString(1, huerta_id)
        }

    override fun toString(): String = "PorRevisar.sq:deHuerta"
  }

  /**
   * Holds the usuario_id argument for deUsuario; no other condition is applied.
   */
  private inner class DeUsuarioQuery<out T : Any>(
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("por_revisar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("por_revisar", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_990_090_363, """
    |SELECT por_revisar.client_uuid, por_revisar.kind, por_revisar.org_id, por_revisar.usuario_id, por_revisar.captured_at, por_revisar.gps_fix_at, por_revisar.schema_version, por_revisar.payload, por_revisar.resumen, por_revisar.huerta_id, por_revisar.motivo, por_revisar.respuesta_servidor, por_revisar.rechazado_en, por_revisar.archivado_en, por_revisar.secuencia FROM por_revisar WHERE usuario_id = ? ORDER BY rechazado_en DESC, client_uuid DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, usuario_id)
    }

    override fun toString(): String = "PorRevisar.sq:deUsuario"
  }

  /**
   * The same visita value is bound to both placeholders, so one string is matched against both
   * client_uuid and the JSON text in payload.
   */
  private inner class ProcedenciaDeVisitaQuery<out T : Any>(
    public val visita: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("por_revisar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("por_revisar", listener = listener)
    }

    /**
     * The pattern requires "visit_id":" followed directly by the value and a closing quote. For
     * visita v7 that is %"visit_id":"v7"%, which matches JSON written with no space after the
     * colon and does not match v70. With no ORDER BY, LIMIT 1 returns one row without choosing
     * which when several match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(177_653_538, """
    |SELECT usuario_id, org_id, huerta_id FROM por_revisar
    |WHERE client_uuid = ? OR payload LIKE '%"visit_id":"' || ? || '"%'
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, visita)
      bindString(1, visita)
    }

    override fun toString(): String = "PorRevisar.sq:procedenciaDeVisita"
  }

  private inner class NoEntregadasDeUsuarioQuery<out T : Any>(
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("por_revisar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("por_revisar", listener = listener)
    }

    /**
     * instr returns the position of the marker text, or 0 when it is absent, so > 0 keeps rows
     * that contain it; rows whose respuesta_servidor is NULL give NULL and are left out.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(890_853_564, """
    |SELECT por_revisar.client_uuid, por_revisar.kind, por_revisar.org_id, por_revisar.usuario_id, por_revisar.captured_at, por_revisar.gps_fix_at, por_revisar.schema_version, por_revisar.payload, por_revisar.resumen, por_revisar.huerta_id, por_revisar.motivo, por_revisar.respuesta_servidor, por_revisar.rechazado_en, por_revisar.archivado_en, por_revisar.secuencia FROM por_revisar
    |WHERE usuario_id = ? AND instr(respuesta_servidor, '"no_entregada":{') > 0
    |ORDER BY secuencia, client_uuid
    """.trimMargin(), mapper, 1) {
      bindString(0, usuario_id)
    }

    override fun toString(): String = "PorRevisar.sq:noEntregadasDeUsuario"
  }

  /**
   * Shares the instr condition with NoEntregadasDeUsuarioQuery, so the count equals the number of
   * rows that query returns for the same user.
   */
  private inner class ContarNoEntregadasQuery<out T : Any>(
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("por_revisar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("por_revisar", listener = listener)
    }

    /**
     * count(*) always yields exactly one row, 0 when nothing matches, which is why
     * contarNoEntregadas can use !! on column 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_023_632_716,
        """SELECT count(*) FROM por_revisar WHERE usuario_id = ? AND instr(respuesta_servidor, '"no_entregada":{') > 0""",
        mapper, 1) {
          bindString(0, usuario_id)
        }

    override fun toString(): String = "PorRevisar.sq:contarNoEntregadas"
  }

  private inner class FueraDeAlcanceDeOrgQuery<out T : Any>(
    public val usuario_id: String,
    public val org_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("por_revisar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("por_revisar", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_641_277_904, """
    |SELECT por_revisar.client_uuid, por_revisar.kind, por_revisar.org_id, por_revisar.usuario_id, por_revisar.captured_at, por_revisar.gps_fix_at, por_revisar.schema_version, por_revisar.payload, por_revisar.resumen, por_revisar.huerta_id, por_revisar.motivo, por_revisar.respuesta_servidor, por_revisar.rechazado_en, por_revisar.archivado_en, por_revisar.secuencia FROM por_revisar
    |WHERE usuario_id = ? AND org_id = ? AND motivo = 'org_fuera_de_alcance' AND archivado_en IS NULL
    |ORDER BY secuencia, client_uuid
    """.trimMargin(), mapper, 2) {
      bindString(0, usuario_id)
      bindString(1, org_id)
    }

    override fun toString(): String = "PorRevisar.sq:fueraDeAlcanceDeOrg"
  }

  /**
   * Holds the client_uuid argument; this query also listens on the whole table, so a write to any
   * row re-runs it.
   */
  private inner class UnoQuery<out T : Any>(
    public val client_uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("por_revisar", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("por_revisar", listener = listener)
    }

    /**
     * Looks up a single client_uuid and returns the matching row, or nothing when no row has it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_335_585_412, """
    |SELECT por_revisar.client_uuid, por_revisar.kind, por_revisar.org_id, por_revisar.usuario_id, por_revisar.captured_at, por_revisar.gps_fix_at, por_revisar.schema_version, por_revisar.payload, por_revisar.resumen, por_revisar.huerta_id, por_revisar.motivo, por_revisar.respuesta_servidor, por_revisar.rechazado_en, por_revisar.archivado_en, por_revisar.secuencia FROM por_revisar WHERE client_uuid = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, client_uuid)
    }

    /**
     * toString names the .sq file and the query, in the same pattern as the other inner query
     * classes.
     */
    override fun toString(): String = "PorRevisar.sq:uno"
  }
}
