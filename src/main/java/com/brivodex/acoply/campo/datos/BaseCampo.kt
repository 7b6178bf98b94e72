/*
 * Declares the typed database interface with one query group per area, whose companion exposes the
 * schema and builds instances from a SqlDriver.
 */
package com.brivodex.acoply.campo.datos

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.brivodex.acoply.campo.datos.shared.newInstance
import com.brivodex.acoply.campo.datos.shared.schema

// Base tipada que SQLDelight genera desde los .sq.
interface BaseCampo : Transacter {
    val borradoRemotoQueries: BorradoRemotoQueries

    val conjuntoTrabajoQueries: ConjuntoTrabajoQueries

    val estadoSyncQueries: EstadoSyncQueries

    val fotoQueries: FotoQueries

    val outboxQueries: OutboxQueries

    val porRevisarQueries: PorRevisarQueries

    val visitaQueries: VisitaQueries

    companion object {
        /**
         * Passed as the schema when the encrypted database driver is opened.
         */
        val schema: SqlSchema<QueryResult.Value<Unit>>
            get() = BaseCampo::class.schema

        /**
         * Lets callers write BaseCampo(driver), delegating to newInstance.
         */
        operator fun invoke(driver: SqlDriver): BaseCampo = BaseCampo::class.newInstance(driver)
    }
}
