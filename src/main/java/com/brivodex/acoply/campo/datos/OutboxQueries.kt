/*
 * Stores and reads the local outbox table through a SQLite driver. Unsent rows are enqueued, read
 * back in batches ordered by secuencia, charged with attempts or marked as uploaded, and later
 * purged. Each full-row read has two forms: a generic one that decodes the eighteen cursor columns
 * by position into a caller's mapper, and a plain one that builds Outbox from the same values.
 * Reads that take arguments go through private inner Query classes, which bind the arguments each
 * time they run and subscribe to the "outbox" table key. Every write runs its statement first and
 * then calls notifyQueries with "outbox", so live queries on that table run again and see the
 * change.
 */
package com.brivodex.acoply.campo.datos

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, so callers can group several of these writes in one transaction. The
 * same driver serves every statement and listener in this class.
 */
class OutboxQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Returns at most `value` of one user's unsent rows, oldest secuencia first. For example, with
   * value 20 and 35 pending rows, only the 20 lowest secuencia values come back. Columns are read
   * by their position in the SELECT, and the !! on the non-null columns throws if one of them
   * holds NULL.
   */
  fun <T : Any> lote(
    usuario_id: String,
    value: Long,
    mapper: (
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
    ) -> T,
  ): Query<T> = LoteQuery(usuario_id, value) { cursor ->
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
   * Plain form that maps each row into Outbox. The lambda's user column is named usuario_id_ so it
   * does not shadow the function parameter usuario_id.
   */
  fun lote(usuario_id: String, value: Long): Query<Outbox> = lote(usuario_id, value) { secuencia,
      client_uuid, kind, org_id, usuario_id_, captured_at, gps_fix_at, schema_version, payload,
      resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en, estado_servidor,
      respuesta_servidor, intentos_error_interno ->
    Outbox(secuencia, client_uuid, kind, org_id, usuario_id_, captured_at, gps_fix_at, schema_version,
        payload, resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en, estado_servidor,
        respuesta_servidor, intentos_error_interno)
  }

  /**
     * Lote sin subir que sigue tras `secuencia` (`secuencia > ?`) y salta las organizaciones de
     * `org_id`.
     */
  fun <T : Any> lotePorPasada(
    usuario_id: String,
    secuencia: Long,
    org_id: Collection<String>,
    value: Long,
    mapper: (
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
    ) -> T,
  ): Query<T> = LotePorPasadaQuery(usuario_id, secuencia, org_id, value) { cursor ->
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
   * Plain form of the paged read. To get the next page, pass the largest secuencia of the previous
   * batch: if a batch ended at 40, the next call starts above 40. It is still capped at value and
   * still skips the listed organizations.
   */
  fun lotePorPasada(
    usuario_id: String,
    secuencia: Long,
    org_id: Collection<String>,
    value: Long,
  ): Query<Outbox> = lotePorPasada(usuario_id, secuencia, org_id, value) { secuencia_,
      client_uuid, kind, org_id_, usuario_id_, captured_at, gps_fix_at, schema_version, payload,
      resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en, estado_servidor,
      respuesta_servidor, intentos_error_interno ->
    Outbox(secuencia_, client_uuid, kind, org_id_, usuario_id_, captured_at, gps_fix_at,
        schema_version, payload, resumen, huerta_id, intentos, ultimo_error, ultimo_intento,
        subido_en, estado_servidor, respuesta_servidor, intentos_error_interno)
  }

  /**
   * Returns every unsent row of one user, newest first (secuencia DESC), with no limit. The
   * mapper's unnamed parameters follow the same eighteen-column order as the named ones in lote.
   */
  fun <T : Any> pendientesDeUsuario(usuario_id: String, mapper: (Long, String, String, String,
      String, String, String?, Long, String, String, String?, Long, String?, String?, String?,
      String?, String?, Long) -> T): Query<T> =
      PendientesDeUsuarioQuery(usuario_id) { cursor ->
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
   * Plain form that builds Outbox from the user's pending rows, keeping the newest-first order.
   */
  fun pendientesDeUsuario(usuario_id: String): Query<Outbox> = pendientesDeUsuario(usuario_id) {
      secuencia, client_uuid, kind, org_id, usuario_id_, captured_at, gps_fix_at, schema_version,
      payload, resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en,
      estado_servidor, respuesta_servidor, intentos_error_interno ->
    Outbox(secuencia, client_uuid, kind, org_id, usuario_id_, captured_at, gps_fix_at, schema_version,
        payload, resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en,
        estado_servidor, respuesta_servidor, intentos_error_interno)
  }

  /**
   * Returns all of one user's rows for one huerta, newest first, with no subido_en filter, so
   * uploaded rows are included. A null huerta_id selects the user's rows that have no huerta.
   */
  fun <T : Any> deHuerta(
    usuario_id: String,
    huerta_id: String?,
    mapper: (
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
    ) -> T,
  ): Query<T> = DeHuertaQuery(usuario_id, huerta_id) { cursor ->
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
   * Plain form; huerta_id_ avoids shadowing the huerta_id parameter.
   */
  fun deHuerta(usuario_id: String, huerta_id: String?): Query<Outbox> = deHuerta(usuario_id, huerta_id) {
      secuencia, client_uuid, kind, org_id, usuario_id_, captured_at, gps_fix_at, schema_version,
      payload, resumen, huerta_id_, intentos, ultimo_error, ultimo_intento, subido_en,
      estado_servidor, respuesta_servidor, intentos_error_interno ->
    Outbox(secuencia, client_uuid, kind, org_id, usuario_id_, captured_at, gps_fix_at, schema_version,
        payload, resumen, huerta_id_, intentos, ultimo_error, ultimo_intento, subido_en,
        estado_servidor, respuesta_servidor, intentos_error_interno)
  }

  /**
   * Looks rows up by client_uuid alone, with no subido_en filter. An uploaded row is therefore
   * still found until quitar or purgarSubidosAntesDe deletes it.
   */
  fun <T : Any> uno(client_uuid: String, mapper: (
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
  ) -> T): Query<T> = UnoQuery(client_uuid) { cursor ->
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
   * Plain form; client_uuid_ avoids shadowing the function parameter.
   */
  fun uno(client_uuid: String): Query<Outbox> = uno(client_uuid) { secuencia, client_uuid_, kind,
      org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id,
      intentos, ultimo_error, ultimo_intento, subido_en, estado_servidor, respuesta_servidor,
      intentos_error_interno ->
    Outbox(secuencia, client_uuid_, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version,
        payload, resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en,
        estado_servidor, respuesta_servidor, intentos_error_interno)
  }

  /**
     * Busca por `instr` sobre el `payload` de las tomas ya subidas y filtra por `usuario_id` aquí,
     * no en quien llama.
     */
  fun respuestasDeToma(usuario_id: String, value: String): Query<String> =
      RespuestasDeTomaQuery(usuario_id, value) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads four columns from each of one user's rows of one kind, uploaded or not, in no stated
   * order. subido_en is null for rows still waiting to be sent.
   */
  fun <T : Any> deKindDeUsuario(
    usuario_id: String,
    kind: String,
    mapper: (
      client_uuid: String,
      secuencia: Long,
      payload: String,
      subido_en: String?,
    ) -> T,
  ): Query<T> = DeKindDeUsuarioQuery(usuario_id, kind) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  /**
   * Wraps the four columns in DeKindDeUsuario, in the same order the SELECT returns them.
   */
  fun deKindDeUsuario(usuario_id: String, kind: String): Query<DeKindDeUsuario> =
      deKindDeUsuario(usuario_id, kind) { client_uuid, secuencia, payload, subido_en ->
    DeKindDeUsuario(client_uuid, secuencia, payload, subido_en)
  }

  /**
   * Payloads of every user's unsent rows, in no stated order. It takes no arguments, so it uses
   * the Query factory directly, which also listens on the outbox key.
   */
  fun payloadsSinSubir(): Query<String> = Query(-1_251_784_326, arrayOf("outbox"), driver, "Outbox.sq",
      "payloadsSinSubir", """
  |SELECT payload FROM outbox WHERE subido_en IS NULL
  """.trimMargin()) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts one user's unsent rows. count(*) always yields exactly one row, so a user with nothing
   * pending gets 0 rather than an empty result.
   */
  fun contarPendientesDeUsuario(usuario_id: String): Query<Long> =
      ContarPendientesDeUsuarioQuery(usuario_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts unsent rows that belong to any user other than the given one. If no usuario_id is NULL,
   * this plus contarPendientesDeUsuario for the same user equals contarPendientes: 4 own plus 3
   * others gives 7.
   */
  fun contarPendientesDeOtros(usuario_id: String): Query<Long> =
      ContarPendientesDeOtrosQuery(usuario_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Plain form that returns every user's unsent rows as Outbox, in ascending secuencia.
   */
  fun sinSubirTodos(): Query<Outbox> = sinSubirTodos { secuencia, client_uuid, kind, org_id,
      usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, intentos,
      ultimo_error, ultimo_intento, subido_en, estado_servidor, respuesta_servidor,
      intentos_error_interno ->
    Outbox(secuencia, client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version,
        payload, resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en,
        estado_servidor, respuesta_servidor, intentos_error_interno)
  }

  /**
   * Uses the same column order and !! checks as lote, but with no user filter and no LIMIT, so the
   * whole unsent backlog is loaded at once.
   */
  fun <T : Any> sinSubirTodos(mapper: (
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
  ) -> T): Query<T> = Query(-285_643_720, arrayOf("outbox"), driver, "Outbox.sq", "sinSubirTodos",
      """SELECT outbox.secuencia, outbox.client_uuid, outbox.kind, outbox.org_id, outbox.usuario_id, outbox.captured_at, outbox.gps_fix_at, outbox.schema_version, outbox.payload, outbox.resumen, outbox.huerta_id, outbox.intentos, outbox.ultimo_error, outbox.ultimo_intento, outbox.subido_en, outbox.estado_servidor, outbox.respuesta_servidor, outbox.intentos_error_interno FROM outbox WHERE subido_en IS NULL ORDER BY secuencia""") { cursor ->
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
   * Counts unsent rows across all users; the result is 0 when the queue is empty.
   */
  fun contarPendientes(): Query<Long> = Query(356_277_698, arrayOf("outbox"), driver, "Outbox.sq",
      "contarPendientes", """
  |SELECT count(*) FROM outbox WHERE subido_en IS NULL
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Inserts a new row with the ten listed columns. Every other column, including secuencia,
   * intentos and subido_en, is left to the table's defaults.
   */
  fun encolar(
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
  ): QueryResult<Long> {
    // The returned QueryResult carries the driver's count of affected rows for this insert.
    val result = driver.execute(151_179_748, """
        |INSERT INTO outbox(client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, client_uuid)
          bindString(1, kind)
          bindString(2, org_id)
          bindString(3, usuario_id)
          bindString(4, captured_at)
          // gps_fix_at may be null, and bindString then binds SQL NULL. The same applies to
          // huerta_id below.
          bindString(5, gps_fix_at)
          bindLong(6, schema_version)
          bindString(7, payload)
          bindString(8, resumen)
          bindString(9, huerta_id)
        }
    // Notification comes after the insert, so listeners on outbox run again and see the new row.
    // Without it, live lists such as lote or contarPendientes would stay stale.
    notifyQueries(151_179_748) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Marks one unsent row as uploaded and clears ultimo_error. The subido_en IS NULL guard makes a
   * repeat call change nothing, so the result is 1 on the first call and 0 after that.
   */
  fun marcarSubido(
    subido_en: String?,
    estado_servidor: String?,
    respuesta_servidor: String?,
    client_uuid: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_535_567_886, """
        |UPDATE outbox SET subido_en = ?, estado_servidor = ?, respuesta_servidor = ?, ultimo_error = NULL
        |WHERE client_uuid = ? AND subido_en IS NULL
        """.trimMargin(), 4) {
          // If subido_en is bound as null, the row still counts as unsent, because every pending
          // read tests subido_en IS NULL.
          bindString(0, subido_en)
          bindString(1, estado_servidor)
          bindString(2, respuesta_servidor)
          bindString(3, client_uuid)
        }
    notifyQueries(1_535_567_886) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Deletes the row whether or not it was uploaded. An unknown client_uuid deletes nothing and
   * reports 0.
   */
  fun quitar(client_uuid: String): QueryResult<Long> {
    val result = driver.execute(-60_567_548, """DELETE FROM outbox WHERE client_uuid = ?""", 1) {
          bindString(0, client_uuid)
        }
    notifyQueries(-60_567_548) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Charges one attempt and overwrites the error and time. It has no subido_en guard. For example,
   * intentos 2 becomes 3 while intentos_error_interno stays the same.
   */
  fun anotarIntento(
    ultimo_error: String?,
    ultimo_intento: String?,
    client_uuid: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_451_926_644, """
        |UPDATE outbox SET intentos = intentos + 1, ultimo_error = ?, ultimo_intento = ? WHERE client_uuid = ?
        """.trimMargin(), 3) {
          bindString(0, ultimo_error)
          bindString(1, ultimo_intento)
          bindString(2, client_uuid)
        }
    notifyQueries(-1_451_926_644) { emit ->
      emit("outbox")
    }
    return result
  }

  /** Suma a `intentos` y a `intentos_error_interno`. */
  fun anotarErrorInterno(
    ultimo_error: String?,
    ultimo_intento: String?,
    client_uuid: String,
  ): QueryResult<Long> {
    // Both counters rise together: a row at intentos 2 and intentos_error_interno 0 ends at 3 and
    // 1.
    val result = driver.execute(137_221_596, """
        |UPDATE outbox SET intentos = intentos + 1, intentos_error_interno = intentos_error_interno + 1, ultimo_error = ?, ultimo_intento = ?
        |WHERE client_uuid = ?
        """.trimMargin(), 3) {
          bindString(0, ultimo_error)
          bindString(1, ultimo_intento)
          bindString(2, client_uuid)
        }
    notifyQueries(137_221_596) { emit ->
      emit("outbox")
    }
    return result
  }

  /** Anota el error y el intento sin sumar a `intentos`. */
  fun anotarEspera(
    ultimo_error: String?,
    ultimo_intento: String?,
    client_uuid: String,
  ): QueryResult<Long> {
    // Because intentos is left alone, a row at intentos 2 stays at 2 however often this runs.
    // ultimo_error and ultimo_intento are overwritten each time, and null arguments clear them.
    val result = driver.execute(1_921_355_577, """UPDATE outbox SET ultimo_error = ?, ultimo_intento = ? WHERE client_uuid = ?""",
        3) {
          bindString(0, ultimo_error)
          bindString(1, ultimo_intento)
          bindString(2, client_uuid)
        }
    notifyQueries(1_921_355_577) { emit ->
      emit("outbox")
    }
    return result
  }

  /** Trae una fila conservando sus contadores. INSERT OR IGNORE: la fila en conflicto se descarta. */
  fun importar(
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
    intentos_error_interno: Long,
  ): QueryResult<Long> {
    // subido_en, estado_servidor and respuesta_servidor are not in the column list, so an imported
    // row takes their table defaults. secuencia is not copied either, so the row gets a new value
    // and its place in secuencia order is set here. When the insert is ignored, the affected-row
    // count is 0.
    val result = driver.execute(-1_742_216_486, """
        |INSERT OR IGNORE INTO outbox(client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen,
        |  huerta_id, intentos, ultimo_error, ultimo_intento, intentos_error_interno)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, client_uuid)
          bindString(1, kind)
          bindString(2, org_id)
          bindString(3, usuario_id)
          bindString(4, captured_at)
          bindString(5, gps_fix_at)
          bindLong(6, schema_version)
          bindString(7, payload)
          bindString(8, resumen)
          bindString(9, huerta_id)
          bindLong(10, intentos)
          bindString(11, ultimo_error)
          bindString(12, ultimo_intento)
          bindLong(13, intentos_error_interno)
        }
    // Listeners are notified even when the row was ignored, which only costs an extra run of the
    // live queries.
    notifyQueries(-1_742_216_486) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
     * Borra lo subido antes de `subido_en`, salvo los comandos de toma de las visitas locales que
     * todavía no se conciliaron.
     */
  fun purgarSubidosAntesDe(subido_en: String?): QueryResult<Long> {
    // subido_en values and the cut-off are compared as text, so "earlier" means a smaller string
    // and both must use one format. A null cut-off makes the comparison never true, and nothing is
    // deleted. A row whose client_uuid appears as a comando_toma_uuid of a visita_local with
    // toma_conciliada 0 is kept however old it is. Once that visit has toma_conciliada set to 1,
    // the next purge removes the row.
    val result = driver.execute(2_073_897_094, """
        |DELETE FROM outbox WHERE subido_en IS NOT NULL AND subido_en < ?
        |  AND client_uuid NOT IN (SELECT comando_toma_uuid FROM visita_local WHERE toma_conciliada = 0)
        """.trimMargin(), 1) {
          bindString(0, subido_en)
        }
    notifyQueries(2_073_897_094) { emit ->
      emit("outbox")
    }
    return result
  }

  /** Solo cambia filas que aún no se subieron. */
  fun actualizarPayload(payload: String, client_uuid: String): QueryResult<Long> {
    // A result of 0 means the row was already uploaded or does not exist, and its payload is
    // unchanged.
    val result = driver.execute(-1_216_838_662, """UPDATE outbox SET payload = ? WHERE client_uuid = ? AND subido_en IS NULL""",
        2) {
          bindString(0, payload)
          bindString(1, client_uuid)
        }
    notifyQueries(-1_216_838_662) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Keeps the bound arguments so the same SQL can run again with the same values each time a
   * listener fires.
   */
  private inner class LoteQuery<out T : Any>(
    val usuario_id: String,
    val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the outbox key, the same key that every write in this class passes to
     * notifyQueries.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    /**
     * Must use the same table key as addListener; otherwise a removed listener would keep
     * receiving outbox changes.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * Fixed SQL under a constant identifier, which lets the driver reuse the prepared statement.
     * The limit is bound as the second argument.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_609_154_184, """SELECT outbox.secuencia, outbox.client_uuid, outbox.kind, outbox.org_id, outbox.usuario_id, outbox.captured_at, outbox.gps_fix_at, outbox.schema_version, outbox.payload, outbox.resumen, outbox.huerta_id, outbox.intentos, outbox.ultimo_error, outbox.ultimo_intento, outbox.subido_en, outbox.estado_servidor, outbox.respuesta_servidor, outbox.intentos_error_interno FROM outbox WHERE usuario_id = ? AND subido_en IS NULL ORDER BY secuencia LIMIT ?""",
        mapper, 2) {
      bindString(0, usuario_id)
      bindLong(1, value)
    }

    /**
     * Label shown when the Query is printed, for example in logs or error messages.
     */
    override fun toString(): String = "Outbox.sq:lote"
  }

  /**
   * The number of placeholders depends on org_id.size, so the SQL text is rebuilt on every
   * execution.
   */
  private inner class LotePorPasadaQuery<out T : Any>(
    val usuario_id: String,
    val secuencia: Long,
    val org_id: Collection<String>,
    val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments returns a parenthesized list with that many placeholders, for example (?,
      // ?) for two organizations.
      val org_idIndexes = createArguments(count = org_id.size)
      // The identifier is null because the text changes with the list size, so the statement is
      // not cached under one key.
      return driver.executeQuery(null, """
      |SELECT outbox.secuencia, outbox.client_uuid, outbox.kind, outbox.org_id, outbox.usuario_id, outbox.captured_at, outbox.gps_fix_at, outbox.schema_version, outbox.payload, outbox.resumen, outbox.huerta_id, outbox.intentos, outbox.ultimo_error, outbox.ultimo_intento, outbox.subido_en, outbox.estado_servidor, outbox.respuesta_servidor, outbox.intentos_error_interno FROM outbox
      |WHERE usuario_id = ? AND subido_en IS NULL AND secuencia > ? AND org_id NOT IN $org_idIndexes
      |ORDER BY secuencia LIMIT ?
      """.trimMargin(), mapper, 3 + org_id.size) {
            // With two organizations the indices are: 0 usuario_id, 1 secuencia, 2 and 3 the
            // organizations, 4 the limit. That matches the declared 3 + 2 = 5 parameters.
            bindString(0, usuario_id)
            bindLong(1, secuencia)
            org_id.forEachIndexed { index, org_id_ ->
              bindString(2 + index, org_id_)
            }
            // The limit's index comes after the organizations, so it shifts with the list size:
            // with one organization it is 3.
            bindLong(2 + org_id.size, value)
          }
    }

    override fun toString(): String = "Outbox.sq:lotePorPasada"
  }

  /**
   * Holds the one bound argument; the query runs again on every outbox change.
   */
  private inner class PendientesDeUsuarioQuery<out T : Any>(
    val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * No LIMIT, so every pending row of the user is read in descending secuencia.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(522_071_214, """SELECT outbox.secuencia, outbox.client_uuid, outbox.kind, outbox.org_id, outbox.usuario_id, outbox.captured_at, outbox.gps_fix_at, outbox.schema_version, outbox.payload, outbox.resumen, outbox.huerta_id, outbox.intentos, outbox.ultimo_error, outbox.ultimo_intento, outbox.subido_en, outbox.estado_servidor, outbox.respuesta_servidor, outbox.intentos_error_interno FROM outbox WHERE usuario_id = ? AND subido_en IS NULL ORDER BY secuencia DESC""",
        mapper, 1) {
      bindString(0, usuario_id)
    }

    override fun toString(): String = "Outbox.sq:pendientesDeUsuario"
  }

  /**
   * Holds a user and an optional huerta; whether huerta_id is null decides the shape of the SQL.
   */
  private inner class DeHuertaQuery<out T : Any>(
    val usuario_id: String,
    val huerta_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Un huerta_id nulo se compara con IS, no con =
      val huerta_idCond = if (huerta_id == null) "IS" else "="
      // The identifier is null because the text takes two shapes. With huerta_id null the clause
      // becomes huerta_id IS ? bound to NULL, which matches rows with no huerta. huerta_id = NULL
      // would match none.
      return driver.executeQuery(null, "SELECT outbox.secuencia, outbox.client_uuid, outbox.kind, outbox.org_id, outbox.usuario_id, outbox.captured_at, outbox.gps_fix_at, outbox.schema_version, outbox.payload, outbox.resumen, outbox.huerta_id, outbox.intentos, outbox.ultimo_error, outbox.ultimo_intento, outbox.subido_en, outbox.estado_servidor, outbox.respuesta_servidor, outbox.intentos_error_interno FROM outbox WHERE usuario_id = ? AND huerta_id $huerta_idCond ? ORDER BY secuencia DESC",
          mapper, 2) {
            bindString(0, usuario_id)
            // Binds null when huerta_id is null, which pairs with the IS chosen above.
            bindString(1, huerta_id)
          }
    }

    override fun toString(): String = "Outbox.sq:deHuerta"
  }

  /**
   * Holds the client_uuid to look up.
   */
  private inner class UnoQuery<out T : Any>(
    val client_uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * Matches on client_uuid only, with no ORDER BY, LIMIT or subido_en filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-328_994_254, """SELECT outbox.secuencia, outbox.client_uuid, outbox.kind, outbox.org_id, outbox.usuario_id, outbox.captured_at, outbox.gps_fix_at, outbox.schema_version, outbox.payload, outbox.resumen, outbox.huerta_id, outbox.intentos, outbox.ultimo_error, outbox.ultimo_intento, outbox.subido_en, outbox.estado_servidor, outbox.respuesta_servidor, outbox.intentos_error_interno FROM outbox WHERE client_uuid = ?""",
        mapper, 1) {
      bindString(0, client_uuid)
    }

    override fun toString(): String = "Outbox.sq:uno"
  }

  /**
   * Holds the user and the text searched for in the payload.
   */
  private inner class RespuestasDeTomaQuery<out T : Any>(
    val usuario_id: String,
    val value: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * kind is fixed to 'visita.tomar' in the SQL, and rows come back in no stated order. Only rows
     * that are already uploaded and have a server response qualify.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(766_434_375, """
    |SELECT respuesta_servidor FROM outbox
    |WHERE usuario_id = ? AND kind = 'visita.tomar' AND subido_en IS NOT NULL AND respuesta_servidor IS NOT NULL
    |  AND instr(payload, ?) > 0
    """.trimMargin(), mapper, 2) {
      bindString(0, usuario_id)
      // value is matched by instr as a substring of payload, so any payload that contains it
      // anywhere counts.
      bindString(1, value)
    }

    override fun toString(): String = "Outbox.sq:respuestasDeToma"
  }

  /**
   * Holds the user and kind to filter on; both are compared with =.
   */
  private inner class DeKindDeUsuarioQuery<out T : Any>(
    val usuario_id: String,
    val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * Selects four columns, whose order must match the cursor indices 0 to 3 read in
     * deKindDeUsuario.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_225_214_348, """SELECT client_uuid, secuencia, payload, subido_en FROM outbox WHERE usuario_id = ? AND kind = ?""",
        mapper, 2) {
      bindString(0, usuario_id)
      bindString(1, kind)
    }

    override fun toString(): String = "Outbox.sq:deKindDeUsuario"
  }

  /**
   * Holds the user whose pending rows are counted.
   */
  private inner class ContarPendientesDeUsuarioQuery<out T : Any>(
    val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * Still listens on outbox, so a count shown to the user updates after encolar or marcarSubido.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_789_544_501, """SELECT count(*) FROM outbox WHERE usuario_id = ? AND subido_en IS NULL""",
        mapper, 1) {
      bindString(0, usuario_id)
    }

    override fun toString(): String = "Outbox.sq:contarPendientesDeUsuario"
  }

  /**
   * Holds the user to exclude from the count.
   */
  private inner class ContarPendientesDeOtrosQuery<out T : Any>(
    val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    /**
     * The != comparison counts rows of every other user; the given user's own rows are left out.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(323_349_934, """SELECT count(*) FROM outbox WHERE usuario_id != ? AND subido_en IS NULL""",
        mapper, 1) {
      bindString(0, usuario_id)
    }

    override fun toString(): String = "Outbox.sq:contarPendientesDeOtros"
  }
}
