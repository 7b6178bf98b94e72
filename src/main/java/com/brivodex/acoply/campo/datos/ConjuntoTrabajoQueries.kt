/*
 * Typed SQL access to the conjunto_trabajo table, with reads and writes on either side. The three
 * reads are Query subclasses that run their SELECT only when executed and subscribe to the table
 * through the driver. The writes (upsert, delete by key, by entity or all, and pruning by huerta)
 * each call driver.execute and then notifyQueries with the table name. That notification is how
 * every subscribed read learns it must run again. Every read maps rows through fila, which depends
 * on the shared six-column SELECT order.
 */
package com.brivodex.acoply.campo.datos

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

//
//  Consultas tipadas de ConjuntoTrabajo.sq: las filas del conjunto de trabajo que baja el pull.
//

class ConjuntoTrabajoQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Rows come back ordered by id, so the order of a list is stable between runs.
   */
  public fun deEntidad(entidad: String): Query<Conjunto_trabajo> = DeEntidadQuery(entidad, ::fila)

  /**
   * A null huerta_id here selects the rows with no huerta, because DeHuertaQuery switches the
   * comparison to IS.
   */
  public fun deHuerta(entidad: String, huerta_id: String?): Query<Conjunto_trabajo> =
      DeHuertaQuery(entidad, huerta_id, ::fila)

  public fun una(entidad: String, id: String): Query<Conjunto_trabajo> = UnaQuery(entidad, id, ::fila)

  /**
   * Una fila por (entidad, id): guardar de nuevo la misma reemplaza la anterior.
   */
  public fun guardar(
    entidad: String,
    id: String,
    org_id: String?,
    huerta_id: String?,
    fila: String,
    recibido_en: String,
  ): QueryResult<Long> {
    // The same fixed identifier is passed to notifyQueries below, pairing this statement with its
    // notification.
    val result = driver.execute(-1208914343, """
        |INSERT OR REPLACE INTO conjunto_trabajo(entidad, id, org_id, huerta_id, fila, recibido_en)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, entidad)
          bindString(1, id)
          // org_id and huerta_id may be null; bindString then stores SQL NULL.
          bindString(2, org_id)
          bindString(3, huerta_id)
          bindString(4, fila)
          bindString(5, recibido_en)
        }
    // Without this notification, the open deEntidad, deHuerta and una queries would keep showing
    // the row as it was before the write.
    notifyQueries(-1208914343) { emit ->
      emit("conjunto_trabajo")
    }
    return result
  }

  /**
   * Deleting a key that is not there removes nothing, but the listeners are still notified.
   */
  public fun borrar(entidad: String, id: String): QueryResult<Long> {
    val result = driver.execute(-1613285062, """
        |DELETE FROM conjunto_trabajo WHERE entidad = ? AND id = ?
        """.trimMargin(), 2) {
          bindString(0, entidad)
          bindString(1, id)
        }
    notifyQueries(-1613285062) { emit ->
      emit("conjunto_trabajo")
    }
    return result
  }

  /**
   * Removes every row of one entity at once, for example every row saved under "huertas".
   */
  public fun borrarEntidad(entidad: String): QueryResult<Long> {
    val result = driver.execute(1391871806, """
        |DELETE FROM conjunto_trabajo WHERE entidad = ?
        """.trimMargin(), 1) {
          bindString(0, entidad)
        }
    notifyQueries(1391871806) { emit ->
      emit("conjunto_trabajo")
    }
    return result
  }

  public fun vaciar(): QueryResult<Long> {
    val result = driver.execute(-1839427466, """DELETE FROM conjunto_trabajo""", 0)
    notifyQueries(-1839427466) { emit ->
      emit("conjunto_trabajo")
    }
    return result
  }

  /**
   * Las filas de huertas fuera de [huerta_id] se van; las de huerta_id nulo (alcance, catálogos)
   * se quedan. Con la lista vacía, `NOT IN ()` no excluye nada y se va toda fila con huerta.
   */
  public fun podarFueraDeHuertas(huerta_id: Collection<String>): QueryResult<Long> {
    // createArguments builds the placeholder list from the count. With ["h1", "h2"] it gives "(?,
    // ?)", so a row under h3 is deleted while rows under h1, h2 or a null huerta stay.
    val huerta_idIndexes = createArguments(count = huerta_id.size)
    // The placeholder count follows huerta_id.size, so the text varies and the identifier is null.
    val result = driver.execute(null, """
        |DELETE FROM conjunto_trabajo WHERE huerta_id IS NOT NULL AND huerta_id NOT IN $huerta_idIndexes
        """.trimMargin(), huerta_id.size) {
          // Binding indexes start at 0, matching the first placeholder in the IN list.
          huerta_id.forEachIndexed { index, huerta_id_ ->
            bindString(index, huerta_id_)
          }
        }
    // The notification uses a fixed identifier even though execute got null, so listeners are told
    // the same way as for the other writes.
    notifyQueries(-1009187447) { emit ->
      emit("conjunto_trabajo")
    }
    return result
  }

  // The cursor indexes follow the SELECT column order shared by the three queries below.
  private fun fila(cursor: SqlCursor): Conjunto_trabajo = Conjunto_trabajo(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2),
    cursor.getString(3),
    cursor.getString(4)!!,
    cursor.getString(5)!!
  )

  /**
   * Registering on the table name means every write method above wakes this query, whichever rows
   * it touched.
   */
  private inner class DeEntidadQuery<out T : Any>(
    public val entidad: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("conjunto_trabajo", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("conjunto_trabajo", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1763370413, """
    |SELECT conjunto_trabajo.entidad, conjunto_trabajo.id, conjunto_trabajo.org_id, conjunto_trabajo.huerta_id, conjunto_trabajo.fila, conjunto_trabajo.recibido_en FROM conjunto_trabajo WHERE entidad = ? ORDER BY id
    """.trimMargin(), mapper, 1) {
      bindString(0, entidad)
    }

    override fun toString(): String = "ConjuntoTrabajo.sq:deEntidad"
  }

  private inner class DeHuertaQuery<out T : Any>(
    public val entidad: String,
    public val huerta_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("conjunto_trabajo", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("conjunto_trabajo", listener = listener)
    }

    /**
     * SQL NULL is never equal to anything, so "huerta_id = ?" bound to NULL would match no rows.
     * With IS, a null huerta_id finds exactly the rows that have no huerta.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Un huerta_id nulo se compara con IS, no con =; el texto cambia, así que no hay identificador.
      val huerta_idCond = if (huerta_id == null) "IS" else "="
      return driver.executeQuery(null, """
      |SELECT conjunto_trabajo.entidad, conjunto_trabajo.id, conjunto_trabajo.org_id, conjunto_trabajo.huerta_id, conjunto_trabajo.fila, conjunto_trabajo.recibido_en FROM conjunto_trabajo WHERE entidad = ? AND huerta_id $huerta_idCond ? ORDER BY id
      """.trimMargin(), mapper, 2) {
        bindString(0, entidad)
        bindString(1, huerta_id)
      }
    }

    override fun toString(): String = "ConjuntoTrabajo.sq:deHuerta"
  }

  /**
   * guardar keeps one row per (entidad, id), so this query yields at most one row. That is why
   * callers read it with executeAsOneOrNull.
   */
  private inner class UnaQuery<out T : Any>(
    public val entidad: String,
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("conjunto_trabajo", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("conjunto_trabajo", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2098552906, """
    |SELECT conjunto_trabajo.entidad, conjunto_trabajo.id, conjunto_trabajo.org_id, conjunto_trabajo.huerta_id, conjunto_trabajo.fila, conjunto_trabajo.recibido_en FROM conjunto_trabajo WHERE entidad = ? AND id = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, entidad)
      bindString(1, id)
    }

    override fun toString(): String = "ConjuntoTrabajo.sq:una"
  }
}
