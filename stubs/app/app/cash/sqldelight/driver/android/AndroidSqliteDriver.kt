// Sustituye a AndroidSqliteDriver de app.cash.sqldelight:android-driver: un SqlDriver sobre la base que abre el ayudante de androidx.sqlite.
package app.cash.sqldelight.driver.android

import android.content.Context
import android.database.Cursor
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import app.cash.sqldelight.db.SqlSchema

/**
 * Abre [name] con el ayudante que da [factory]: la primera vez lo crea con `schema.create`, y si
 * el archivo tiene una versión anterior lo lleva a `schema.version` con `schema.migrate`. La base
 * se abre con la primera sentencia.
 */
class AndroidSqliteDriver private constructor(
    private val ayudante: SupportSQLiteOpenHelper?,
    abierta: SupportSQLiteDatabase?,
) : SqlDriver {

    constructor(
        schema: SqlSchema<QueryResult.Value<Unit>>,
        context: Context,
        name: String?,
        factory: SupportSQLiteOpenHelper.Factory,
    ) : this(
        factory.create(
            SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(name)
                .callback(Llamadas(schema))
                .build(),
        ),
        null,
    )

    private val base: SupportSQLiteDatabase by lazy { abierta ?: ayudante!!.writableDatabase }
    private val transaccion = ThreadLocal<Transaccion?>()
    private val oyentes = mutableMapOf<String, MutableSet<Query.Listener>>()

    // Crear y migrar corren dentro de la apertura, sobre la base que el ayudante les pasa.
    private class Llamadas(
        private val schema: SqlSchema<QueryResult.Value<Unit>>,
    ) : SupportSQLiteOpenHelper.Callback(schema.version.toInt()) {
        override fun onCreate(db: SupportSQLiteDatabase) {
            schema.create(AndroidSqliteDriver(null, db))
        }

        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
            schema.migrate(AndroidSqliteDriver(null, db), oldVersion.toLong(), newVersion.toLong())
        }
    }

    // Los índices de SQLDelight empiezan en 0; los valores se pasan tal cual a SimpleSQLiteQuery.
    private class Argumentos(cuantos: Int) : SqlPreparedStatement {
        val valores = arrayOfNulls<Any?>(cuantos)
        override fun bindBytes(index: Int, bytes: ByteArray?) { valores[index] = bytes }
        override fun bindLong(index: Int, long: Long?) { valores[index] = long }
        override fun bindDouble(index: Int, double: Double?) { valores[index] = double }
        override fun bindString(index: Int, string: String?) { valores[index] = string }
        override fun bindBoolean(index: Int, boolean: Boolean?) { valores[index] = boolean?.let { if (it) 1L else 0L } }
    }

    private class Fila(private val cursor: Cursor) : SqlCursor {
        override fun next(): QueryResult<Boolean> = QueryResult.Value(cursor.moveToNext())
        override fun getString(index: Int): String? = if (cursor.isNull(index)) null else cursor.getString(index)
        override fun getLong(index: Int): Long? = if (cursor.isNull(index)) null else cursor.getLong(index)
        override fun getBytes(index: Int): ByteArray? = if (cursor.isNull(index)) null else cursor.getBlob(index)
        override fun getDouble(index: Int): Double? = if (cursor.isNull(index)) null else cursor.getDouble(index)
        override fun getBoolean(index: Int): Boolean? = getLong(index)?.let { it == 1L }
    }

    private fun argumentos(parameters: Int, binders: (SqlPreparedStatement.() -> Unit)?): Array<Any?> =
        Argumentos(parameters).apply { binders?.invoke(this) }.valores

    /**
     * `identifier` is never used in this stub, so every call compiles its statement again.
     * SQLDelight's AndroidSqliteDriver keeps prepared statements in a cache keyed by that
     * identifier.
     */
    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<Long> =
        base.compileStatement(sql).use { sentencia ->
            SimpleSQLiteQuery.bind(sentencia, argumentos(parameters, binders))
            QueryResult.Value(sentencia.executeUpdateDelete().toLong())
        }

    /**
     * `identifier` is ignored here as well, and each query is built new, while the library driver
     * can reuse a statement it has cached under that identifier.
     */
    override fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<R> =
        base.query(SimpleSQLiteQuery(sql, argumentos(parameters, binders))).use { mapper(Fila(it)) }

    /** Sólo la transacción de afuera abre y cierra la de SQLite; las de adentro van en ella. */
    private inner class Transaccion(
        override val enclosingTransaction: Transaccion?,
    ) : Transacter.Transaction() {
        override fun endTransaction(successful: Boolean): QueryResult<Unit> {
            if (enclosingTransaction == null) {
                if (successful) base.setTransactionSuccessful()
                base.endTransaction()
            }
            transaccion.set(enclosingTransaction)
            return QueryResult.Unit
        }
    }

    override fun newTransaction(): QueryResult<Transacter.Transaction> {
        val afuera = transaccion.get()
        if (afuera == null) base.beginTransactionNonExclusive()
        return QueryResult.Value(Transaccion(afuera).also(transaccion::set))
    }

    override fun currentTransaction(): Transacter.Transaction? = transaccion.get()

    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(oyentes) {
            queryKeys.forEach { oyentes.getOrPut(it) { mutableSetOf() }.add(listener) }
        }
    }

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(oyentes) {
            queryKeys.forEach { oyentes[it]?.remove(listener) }
        }
    }

    override fun notifyListeners(vararg queryKeys: String) {
        val avisar = synchronized(oyentes) { queryKeys.flatMap { oyentes[it].orEmpty() }.toSet() }
        avisar.forEach { it.queryResultsChanged() }
    }

    override fun close() {
        ayudante?.close() ?: base.close()
    }
}
