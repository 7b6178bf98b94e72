// Sustituye a SupportOpenHelperFactory de net.zetetic:sqlcipher-android: abre la base con el ayudante de androidx.sqlite sobre el SQLite de Android, sin cifrarla.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/** La frase ([password], `x'<hex>'`) no se aplica: el SQLite de Android no cifra. */
class SupportOpenHelperFactory(
    @Suppress("UNUSED_PARAMETER") password: ByteArray,
) : SupportSQLiteOpenHelper.Factory by FrameworkSQLiteOpenHelperFactory()
