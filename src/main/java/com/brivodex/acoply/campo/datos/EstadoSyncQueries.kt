/*
 * Reads, upserts and deletes string values by key in the estado_sync table through a SQLDelight
 * driver. Both writes notify listeners registered on that table name, so a leer query being
 * observed runs again after either one.
 */
package com.brivodex.acoply.campo.datos

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

//
//  Consultas tipadas de EstadoSync.sq.
//

class EstadoSyncQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Maps the single valor column, and the !! throws if a stored valor is null; a missing key
     * just yields no rows.
     */
    fun leer(clave: String): Query<String> = LeerQuery(clave) { cursor ->
        cursor.getString(0)!!
    }

    fun escribir(clave: String, valor: String): QueryResult<Long> {
        val result = driver.execute(-42011065,
            """
      |INSERT OR REPLACE INTO estado_sync(clave, valor) VALUES (?, ?)
      """.trimMargin(),
            2) {
            bindString(0, clave)
            bindString(1, valor)
        }
        // Runs after the statement so observers see the new value; emitting "estado_sync" reaches
        // every query listening on that table.
        notifyQueries(-42011065) { emit ->
            emit("estado_sync")
        }
        return result
    }

    fun borrar(clave: String): QueryResult<Long> {
        val result = driver.execute(-562921114,
            """
      |DELETE FROM estado_sync WHERE clave = ?
      """.trimMargin(),
            1) {
            bindString(0, clave)
        }
        notifyQueries(-562921114) { emit ->
            emit("estado_sync")
        }
        return result
    }

    private inner class LeerQuery<out T : Any>(
        val clave: String,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
        /**
         * Registers under the same table name that escribir and borrar emit, which is how their
         * changes reach this query.
         */
        override fun addListener(listener: Query.Listener) {
            driver.addListener("estado_sync", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("estado_sync", listener = listener)
        }

        /**
         * The one placeholder gets clave at index 0, matching the parameter count of 1.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(-1618173170,
                """
        |SELECT valor FROM estado_sync WHERE clave = ?
        """.trimMargin(),
                mapper, 1) {
                bindString(0, clave)
            }

        override fun toString(): String = "EstadoSync.sq:leer"
    }
}
