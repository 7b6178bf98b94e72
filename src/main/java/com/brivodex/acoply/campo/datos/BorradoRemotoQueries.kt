/*
 * Stores and reads records of a user losing access to an organisation, and moves or deletes that
 * user's local rows for it, over the tables bajas_de_alcance, outbox, por_revisar and
 * conjunto_trabajo. Read methods return Query objects: each registers its listener on the one
 * table it reads, and runs its SQL on execution. Each write runs one statement and then notifies
 * the table it changed, so open queries on that table run again. moverPendientesDeOrg copies
 * exactly the outbox rows that quitarPendientesDeOrg deletes, so the copy must run first for those
 * rows to survive.
 */
package com.brivodex.acoply.campo.datos

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl so callers can group several of these writes, such as the copy and the
 * delete of pending rows, in one transaction on the same driver.
 */
class BorradoRemotoQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * The mapper reads columns by position 0 to 9, in the order of the SELECT in SinVerQuery. Only
   * org_nombre, vista_en and volvio_en may be null; the other columns are forced non-null with !!.
   */
  public fun <T : Any> sinVer(usuario_id: String, mapper: (
    id: Long,
    usuario_id: String,
    org_id: String,
    org_nombre: String?,
    ocurrida_en: String,
    filas_borradas: Long,
    capturas_a_revisar: Long,
    fotos_a_revisar: Long,
    vista_en: String?,
    volvio_en: String?,
  ) -> T): Query<T> = SinVerQuery(usuario_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9)
    )
  }

  /**
   * Builds each row into Bajas_de_alcance through its constructor reference.
   */
  public fun sinVer(usuario_id: String): Query<Bajas_de_alcance> = sinVer(usuario_id, ::Bajas_de_alcance)

  /**
   * count(*) always yields exactly one row, so the single getLong(0) is never missing; it is 0
   * when every matching row already has volvio_en.
   */
  public fun bajasSinRegreso(usuario_id: String, org_id: String): Query<Long> =
      BajasSinRegresoQuery(usuario_id, org_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A null org_id counts the rows whose org_id is NULL, because ContarConjuntoDeOrgQuery switches
   * to IS for null.
   */
  public fun contarConjuntoDeOrg(org_id: String?): Query<Long> = ContarConjuntoDeOrgQuery(org_id)
      { cursor ->
    cursor.getLong(0)!!
  }

  public fun contarPendientesDeOrg(usuario_id: String, org_id: String): Query<Long> =
      ContarPendientesDeOrgQuery(usuario_id, org_id) { cursor ->
    cursor.getLong(0)!!
  }

  public fun anotarBaja(
    usuario_id: String,
    org_id: String,
    org_nombre: String?,
    ocurrida_en: String,
    filas_borradas: Long,
    capturas_a_revisar: Long,
    fotos_a_revisar: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1045657085,
        """
        |INSERT INTO bajas_de_alcance(usuario_id, org_id, org_nombre, ocurrida_en, filas_borradas, capturas_a_revisar, fotos_a_revisar)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, usuario_id)
          bindString(1, org_id)
          bindString(2, org_nombre)
          bindString(3, ocurrida_en)
          bindLong(4, filas_borradas)
          bindLong(5, capturas_a_revisar)
          bindLong(6, fotos_a_revisar)
        }
    // Notifying bajas_de_alcance makes open sinVer and bajasSinRegreso queries run again and see
    // the new row.
    notifyQueries(1045657085) { emit ->
      emit("bajas_de_alcance")
    }
    return result
  }

  public fun marcarVistas(vista_en: String?, usuario_id: String): QueryResult<Long> {
    // Only rows still unseen are stamped, so earlier vista_en values are kept. A second call with
    // no new rows changes 0 rows.
    val result = driver.execute(-353657088, """
        |UPDATE bajas_de_alcance SET vista_en = ? WHERE usuario_id = ? AND vista_en IS NULL
        """.trimMargin(), 2) {
          bindString(0, vista_en)
          bindString(1, usuario_id)
        }
    notifyQueries(-353657088) { emit ->
      emit("bajas_de_alcance")
    }
    return result
  }

  public fun marcarRegreso(
    ahora: String?,
    usuario: String,
    org: String,
  ): QueryResult<Long> {
    // Both placeholders take the same ahora. For a row with vista_en NULL, both columns become
    // ahora; a row already seen keeps its vista_en. Rows that already have volvio_en are left
    // alone, so the first return time is never overwritten.
    val result = driver.execute(-1754137047,
        """
        |UPDATE bajas_de_alcance SET volvio_en = ?, vista_en = coalesce(vista_en, ?)
        |WHERE usuario_id = ? AND org_id = ? AND volvio_en IS NULL
        """.trimMargin(), 4) {
          bindString(0, ahora)
          bindString(1, ahora)
          bindString(2, usuario)
          bindString(3, org)
        }
    notifyQueries(-1754137047) { emit ->
      emit("bajas_de_alcance")
    }
    return result
  }

  public fun borrarConjuntoDeOrg(org_id: String?): QueryResult<Long> {
    // In SQL, org_id = NULL never matches, so a null argument switches the comparison to IS. For
    // example, null gives "WHERE org_id IS ?" and "X" gives "WHERE org_id = ?".
    val org_idCondition = if (org_id == null) "IS" else "="
    // The SQL text differs between the two forms, so no fixed statement identifier is passed.
    val result = driver.execute(null,
        """DELETE FROM conjunto_trabajo WHERE org_id $org_idCondition ?""", 1) {
          bindString(0, org_id)
        }
    // Notifying conjunto_trabajo makes open contarConjuntoDeOrg queries count again.
    notifyQueries(1367283653) { emit ->
      emit("conjunto_trabajo")
    }
    return result
  }

  public fun moverPendientesDeOrg(
    motivo: String?,
    respuesta_servidor: String?,
    rechazado_en: String,
    usuario_id: String,
    org_id: String,
  ): QueryResult<Long> {
    // Copies every outbox row of this user and organisation that has no subido_en into
    // por_revisar. It adds the same motivo, respuesta_servidor and rechazado_en to each row and
    // carries over gps_fix_at and secuencia. INSERT OR REPLACE overwrites any por_revisar row the
    // copy conflicts with. The outbox rows stay until quitarPendientesDeOrg runs.
    val result = driver.execute(-8492469,
        """
        |INSERT OR REPLACE INTO por_revisar(client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, motivo, respuesta_servidor, rechazado_en, secuencia)
        |SELECT client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, ?, ?, ?, secuencia
        |FROM outbox WHERE usuario_id = ? AND org_id = ? AND subido_en IS NULL
        """.trimMargin(), 5) {
          bindString(0, motivo)
          bindString(1, respuesta_servidor)
          bindString(2, rechazado_en)
          bindString(3, usuario_id)
          bindString(4, org_id)
        }
    // Only por_revisar is notified, because this statement does not change outbox.
    notifyQueries(-8492469) { emit ->
      emit("por_revisar")
    }
    return result
  }

  /**
   * Uses the same filter as moverPendientesDeOrg and contarPendientesDeOrg, so it removes exactly
   * the rows that were copied and counted.
   */
  public fun quitarPendientesDeOrg(usuario_id: String, org_id: String): QueryResult<Long> {
    val result = driver.execute(-608252764, """
        |DELETE FROM outbox WHERE usuario_id = ? AND org_id = ? AND subido_en IS NULL
        """.trimMargin(), 2) {
          bindString(0, usuario_id)
          bindString(1, org_id)
        }
    notifyQueries(-608252764) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Covers the rows with subido_en set, the complement of quitarPendientesDeOrg. Running both
   * clears all of this user's outbox rows for the organisation.
   */
  public fun borrarAcusesDeOrg(usuario_id: String, org_id: String): QueryResult<Long> {
    val result = driver.execute(1155454355, """
        |DELETE FROM outbox WHERE usuario_id = ? AND org_id = ? AND subido_en IS NOT NULL
        """.trimMargin(), 2) {
          bindString(0, usuario_id)
          bindString(1, org_id)
        }
    notifyQueries(1155454355) { emit ->
      emit("outbox")
    }
    return result
  }

  public fun anotarFotosARevisar(
    client_uuid: String,
    kind: String,
    org_id: String,
    usuario_id: String,
    captured_at: String,
    schema_version: Long,
    payload: String,
    resumen: String,
    huerta_id: String?,
    motivo: String?,
    respuesta_servidor: String?,
    rechazado_en: String,
    visita_id: String,
  ): QueryResult<Long> {
    // gps_fix_at is always NULL here. secuencia comes from the secuencia_toma of the visita_local
    // row with this visita_id; when no row matches, the subquery gives NULL.
    val result = driver.execute(515786501,
        """
        |INSERT OR REPLACE INTO por_revisar(client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, motivo, respuesta_servidor, rechazado_en, secuencia)
        |VALUES (?, ?, ?, ?, ?, NULL, ?, ?, ?, ?, ?, ?, ?, (SELECT v.secuencia_toma FROM visita_local v WHERE v.visita_id = ?))
        """.trimMargin(), 13) {
          bindString(0, client_uuid)
          bindString(1, kind)
          bindString(2, org_id)
          bindString(3, usuario_id)
          bindString(4, captured_at)
          bindLong(5, schema_version)
          bindString(6, payload)
          bindString(7, resumen)
          bindString(8, huerta_id)
          bindString(9, motivo)
          bindString(10, respuesta_servidor)
          bindString(11, rechazado_en)
          bindString(12, visita_id)
        }
    notifyQueries(515786501) { emit ->
      emit("por_revisar")
    }
    return result
  }

  private inner class SinVerQuery<out T : Any>(
    public val usuario_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bajas_de_alcance", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bajas_de_alcance", listener = listener)
    }

    /**
     * Returns only unseen rows, newest id first. After marcarVistas, the same user gets an empty
     * result until anotarBaja adds a row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(350095567, """
    |SELECT bajas_de_alcance.id, bajas_de_alcance.usuario_id, bajas_de_alcance.org_id, bajas_de_alcance.org_nombre, bajas_de_alcance.ocurrida_en, bajas_de_alcance.filas_borradas, bajas_de_alcance.capturas_a_revisar, bajas_de_alcance.fotos_a_revisar, bajas_de_alcance.vista_en, bajas_de_alcance.volvio_en FROM bajas_de_alcance WHERE usuario_id = ? AND vista_en IS NULL ORDER BY id DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, usuario_id)
    }

    override fun toString(): String = "BorradoRemoto.sq:sinVer"
  }

  private inner class BajasSinRegresoQuery<out T : Any>(
    public val usuario_id: String,
    public val org_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("bajas_de_alcance", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("bajas_de_alcance", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1840497884, """
    |SELECT count(*) FROM bajas_de_alcance WHERE usuario_id = ? AND org_id = ? AND volvio_en IS NULL
    """.trimMargin(), mapper, 2) {
      bindString(0, usuario_id)
      bindString(1, org_id)
    }

    override fun toString(): String = "BorradoRemoto.sq:bajasSinRegreso"
  }

  /**
   * Listens on outbox, so quitarPendientesDeOrg and borrarAcusesDeOrg refresh this count.
   * moverPendientesDeOrg leaves the count unchanged until the pending rows are deleted.
   */
  private inner class ContarPendientesDeOrgQuery<out T : Any>(
    public val usuario_id: String,
    public val org_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("outbox", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1041612255, """
    |SELECT count(*) FROM outbox WHERE usuario_id = ? AND org_id = ? AND subido_en IS NULL
    """.trimMargin(), mapper, 2) {
      bindString(0, usuario_id)
      bindString(1, org_id)
    }

    override fun toString(): String = "BorradoRemoto.sq:contarPendientesDeOrg"
  }

  private inner class ContarConjuntoDeOrgQuery<out T : Any>(
    public val org_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("conjunto_trabajo", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("conjunto_trabajo", listener = listener)
    }

    /**
     * Picks IS or = on each run from the fixed org_id, as borrarConjuntoDeOrg does, so a count and
     * the delete it precedes select the same rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val org_idCondition = if (org_id == null) "IS" else "="
      return driver.executeQuery(null,
          """SELECT count(*) FROM conjunto_trabajo WHERE org_id $org_idCondition ?""", mapper, 1) {
        bindString(0, org_id)
      }
    }

    override fun toString(): String = "BorradoRemoto.sq:contarConjuntoDeOrg"
  }
}
