/*
 * Builds the field-app database on one SqlDriver and keeps its SQLite schema at version 4.
 * BaseCampoImpl hands that same driver to TransacterImpl and to every query group, so queries and
 * transactions run against one connection. Schema.create lays down the version-4 tables and
 * indexes in one pass for a new database. Schema.migrate brings an existing database forward by
 * running the per-version steps in migrateInternal in ascending order, pausing at each
 * AfterVersion callback so the callback sees exactly the layout of its version.
 */
package com.brivodex.acoply.campo.datos.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.brivodex.acoply.campo.datos.BaseCampo
import com.brivodex.acoply.campo.datos.BorradoRemotoQueries
import com.brivodex.acoply.campo.datos.ConjuntoTrabajoQueries
import com.brivodex.acoply.campo.datos.EstadoSyncQueries
import com.brivodex.acoply.campo.datos.FotoQueries
import com.brivodex.acoply.campo.datos.OutboxQueries
import com.brivodex.acoply.campo.datos.PorRevisarQueries
import com.brivodex.acoply.campo.datos.VisitaQueries

/**
 * Implements BaseCampo on top of TransacterImpl, so transactions opened here and the query groups
 * below all work through the one driver passed in.
 */
internal class BaseCampoImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), BaseCampo {
  /**
   * Each query group is built once, when this object is built, on the shared driver, and is reused
   * for the object's whole life.
   */
  override val borradoRemotoQueries: BorradoRemotoQueries = BorradoRemotoQueries(driver)

  override val conjuntoTrabajoQueries: ConjuntoTrabajoQueries = ConjuntoTrabajoQueries(driver)

  override val estadoSyncQueries: EstadoSyncQueries = EstadoSyncQueries(driver)

  override val fotoQueries: FotoQueries = FotoQueries(driver)

  override val outboxQueries: OutboxQueries = OutboxQueries(driver)

  override val porRevisarQueries: PorRevisarQueries = PorRevisarQueries(driver)

  override val visitaQueries: VisitaQueries = VisitaQueries(driver)

  /**
   * create serves a database with no tables. migrate serves one already at an older version. Both
   * must reach the same layout.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must equal the highest step in migrateInternal, whose last block is 3 to 4. Raising it needs
    // a new block there and the same change in create.
    override val version: Long
      get() = 4

    // Writes the final layout directly, including the columns added by the v2, v3 and v4 steps, so
    // a new install never runs migrate. The tables come before the indexes because each index
    // names its table.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null,
          """
          |CREATE TABLE bajas_de_alcance (
          |  id INTEGER PRIMARY KEY AUTOINCREMENT,
          |  usuario_id TEXT NOT NULL,
          |  org_id TEXT NOT NULL,
          |  org_nombre TEXT,
          |  ocurrida_en TEXT NOT NULL,
          |  filas_borradas INTEGER NOT NULL,
          |  capturas_a_revisar INTEGER NOT NULL,
          |  -- Fotos de visita sin subir que pasaron a «Por revisar» (foto_local).
          |  fotos_a_revisar INTEGER NOT NULL DEFAULT 0,
          |  vista_en TEXT,
          |  -- La organización volvió al alcance (v2): lo que pasó a «Por revisar» por
          |  -- esta baja volvió a la cola (BorradoRemoto › regresar).
          |  volvio_en TEXT
          |)
          """.trimMargin(), 0)
      // The primary key is the pair (entidad, id): one id may repeat under different entidad
      // values, but inserting the same pair twice conflicts.
      driver.execute(null,
          """
          |CREATE TABLE conjunto_trabajo (
          |  entidad TEXT NOT NULL,
          |  id TEXT NOT NULL,
          |  org_id TEXT,
          |  huerta_id TEXT,
          |  fila TEXT NOT NULL,
          |  recibido_en TEXT NOT NULL,
          |  PRIMARY KEY (entidad, id)
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE estado_sync (
          |  clave TEXT NOT NULL PRIMARY KEY,
          |  valor TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // ruta is UNIQUE, so two photos can't share a path. origen is made unique by the
      // foto_por_origen index below.
      driver.execute(null,
          """
          |CREATE TABLE foto_local (
          |  foto_id TEXT NOT NULL PRIMARY KEY,
          |  org_id TEXT NOT NULL,
          |  visita_id TEXT NOT NULL,
          |  hallazgo_uuid TEXT,
          |  usuario_id TEXT NOT NULL,
          |  ruta TEXT NOT NULL UNIQUE,
          |  archivo TEXT NOT NULL,
          |  mime TEXT NOT NULL,
          |  bytes INTEGER NOT NULL,
          |  sha256 TEXT NOT NULL,
          |  -- «¿Qué te llamó la atención?» y el chip (Hoja, Fruto, Plaga…), como la web.
          |  descripcion TEXT NOT NULL DEFAULT '',
          |  etiqueta TEXT NOT NULL DEFAULT '',
          |  nota_propia INTEGER NOT NULL DEFAULT 0,
          |  -- La huella que el servidor ya tiene sellada para esta ruta (la devolvió la toma).
          |  sha256_servidor TEXT,
          |  -- El servidor rechazó la huella (`regla_violada` en `fotos[i].sha256`: en esa
          |  -- ruta hay otro archivo). No se vuelve a mandar; el rechazo está en «Por revisar».
          |  huella_rechazada INTEGER NOT NULL DEFAULT 0,
          |  ancho INTEGER,
          |  alto INTEGER,
          |  estado TEXT NOT NULL DEFAULT 'pendiente',
          |  tus_url TEXT,
          |  intentos INTEGER NOT NULL DEFAULT 0,
          |  ultimo_error TEXT,
          |  ultimo_intento TEXT,
          |  creada_en TEXT NOT NULL,
          |  subida_en TEXT,
          |  -- De dónde salió (v2): el uuid del archivo de la cámara. Guardar la misma
          |  -- toma dos veces (el proceso murió entre registrarla y borrar el JPEG, y la
          |  -- recuperación la vuelve a guardar) no crea otra foto: es la misma.
          |  origen TEXT,
          |  -- (v4) Cómo se confirmó la subida: 'tus' | 'huella'. Nula en lo viejo.
          |  subida_confirmada TEXT,
          |  -- (v4) El estado que tenía al quedar 'apartada'.
          |  estado_previo TEXT
          |)
          """.trimMargin(), 0)
      // AUTOINCREMENT makes SQLite hand out ever-growing secuencia values that are never reused,
      // even after rows are deleted, so secuencia gives a stable queue order.
      driver.execute(null,
          """
          |CREATE TABLE outbox (
          |  secuencia INTEGER PRIMARY KEY AUTOINCREMENT,
          |  client_uuid TEXT NOT NULL UNIQUE,
          |  kind TEXT NOT NULL,
          |  org_id TEXT NOT NULL,
          |  usuario_id TEXT NOT NULL,
          |  captured_at TEXT NOT NULL,
          |  gps_fix_at TEXT,
          |  schema_version INTEGER NOT NULL,
          |  payload TEXT NOT NULL,
          |  -- Lo que se pinta en «Pendientes» sin decodificar el payload.
          |  resumen TEXT NOT NULL,
          |  huerta_id TEXT,
          |  -- Cada vez que se mandó y no avanzó (sin resultado, sólo lectura, error del servidor).
          |  intentos INTEGER NOT NULL DEFAULT 0,
          |  ultimo_error TEXT,
          |  ultimo_intento TEXT,
          |  subido_en TEXT,
          |  estado_servidor TEXT,
          |  respuesta_servidor TEXT,
          |  -- (v4) Sólo los `error_interno`: su tope. Las vueltas que el comando pasa
          |  -- esperando (organización en sólo lectura, lo anterior de su visita que no
          |  -- subió) no lo gastan.
          |  intentos_error_interno INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Keyed by client_uuid, the same value that is unique in outbox, so one command holds at
      // most one row here.
      driver.execute(null,
          """
          |CREATE TABLE por_revisar (
          |  client_uuid TEXT NOT NULL PRIMARY KEY,
          |  kind TEXT NOT NULL,
          |  org_id TEXT NOT NULL,
          |  usuario_id TEXT NOT NULL,
          |  captured_at TEXT NOT NULL,
          |  gps_fix_at TEXT,
          |  schema_version INTEGER NOT NULL,
          |  payload TEXT NOT NULL,
          |  resumen TEXT NOT NULL,
          |  huerta_id TEXT,
          |  motivo TEXT,
          |  respuesta_servidor TEXT,
          |  rechazado_en TEXT NOT NULL,
          |  archivado_en TEXT,
          |  -- La `secuencia` que tenía en el outbox (v2): «Reintentar» lo devuelve a su lugar.
          |  secuencia INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TABLE visita_local (
          |  visita_id TEXT NOT NULL PRIMARY KEY,
          |  org_id TEXT NOT NULL,
          |  huerta_id TEXT NOT NULL,
          |  usuario_id TEXT NOT NULL,
          |  tipo TEXT NOT NULL,
          |  -- creada (visita.crear en el teléfono) | tomada (visita.tomar de una existente)
          |  origen TEXT NOT NULL,
          |  borrador TEXT NOT NULL,
          |  -- Rutas de las fotos DE LA VISITA (las de un hallazgo van en su hallazgo).
          |  evidencias TEXT NOT NULL DEFAULT '[]',
          |  -- capturando | completada | soltada | no_entregada (su toma está en el
          |  -- archivo de capturas no entregadas; CapturasNoEntregadas, ronda 8)
          |  estado TEXT NOT NULL,
          |  version INTEGER NOT NULL DEFAULT 0,
          |  version_encolada INTEGER NOT NULL DEFAULT 0,
          |  ultimo_borrador_uuid TEXT,
          |  -- client_uuid del visita.crear (= visita_id) o del visita.tomar.
          |  comando_toma_uuid TEXT NOT NULL,
          |  -- visita.tomar: el borrador del servidor del que se partió, y si ya se
          |  -- concilió con el que devolvió el servidor al aplicar la toma.
          |  borrador_semilla TEXT,
          |  toma_conciliada INTEGER NOT NULL DEFAULT 0,
          |  -- {lat, lng, accuracy_m, fix_at} al completar.
          |  geo TEXT,
          |  creada_en TEXT NOT NULL,
          |  actualizada_en TEXT NOT NULL,
          |  cerrada_en TEXT,
          |  -- client_uuid del visita.completar|soltar que la cerró (v2). Si el servidor
          |  -- lo RECHAZA, la visita vuelve a «en captura» aquí (reabrirTrasRechazo).
          |  comando_cierre_uuid TEXT,
          |  -- La `secuencia` del outbox de `comando_toma_uuid` (v3): dónde empieza ESTA
          |  -- captura en la cola. Lo de antes (un rechazo de una captura anterior de la
          |  -- misma visita) tiene una secuencia menor. Antes se comparaba el
          |  -- `client_uuid` v7, cuyo instante sale del reloj del teléfono: con el reloj
          |  -- atrasado entre dos arranques, un rechazo de HOY quedaba «antes» de la toma
          |  -- y la captura perdida no se enseñaba. Se guarda aquí porque el acuse de la
          |  -- toma deja el outbox a los 14 días y la captura puede seguir abierta.
          |  secuencia_toma INTEGER
          |)
          """.trimMargin(), 0)
      // Each index here leads with the columns that filter the search and ends with the column
      // that sorts it.
      driver.execute(null,
          "CREATE INDEX conjunto_por_huerta ON conjunto_trabajo(entidad, huerta_id)", 0)
      driver.execute(null, "CREATE INDEX foto_por_visita ON foto_local(visita_id, foto_id)", 0)
      driver.execute(null,
          "CREATE INDEX foto_por_estado ON foto_local(usuario_id, estado, foto_id)", 0)
      // SQLite treats NULLs as distinct in a UNIQUE index, so any number of photos may have a NULL
      // origen, but two photos with the same non-null origen conflict.
      driver.execute(null, "CREATE UNIQUE INDEX foto_por_origen ON foto_local(origen)", 0)
      driver.execute(null,
          "CREATE INDEX outbox_pendientes ON outbox(usuario_id, subido_en, secuencia)", 0)
      driver.execute(null,
          "CREATE INDEX visita_local_por_huerta ON visita_local(usuario_id, huerta_id)", 0)
      // Every statement above runs with no bound parameters, which is why each call passes 0.
      return QueryResult.Unit
    }

    // Example: oldVersion 1, newVersion 4, one callback with afterVersion 2. The callback passes
    // the filter. migrateInternal(1, 3) runs the v1 and v2 steps, then the callback runs and
    // lastVersion becomes 3. The final check then runs migrateInternal(3, 4).
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Keeps only callbacks inside [oldVersion, newVersion). A callback whose afterVersion equals
      // oldVersion runs after a single step. Sorting makes the steps run in ascending order even
      // when the callbacks arrive out of order.
      callbacks.filter { it.afterVersion >= oldVersion && it.afterVersion < newVersion
      }.sortedBy { it.afterVersion }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Covers the steps after the last callback, or all of them when no callback applies.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }

    // Each block runs when the range from oldVersion to newVersion crosses its step. The blocks
    // are tested in ascending order, so a later step can read columns an earlier one added: the v3
    // step reads outbox.secuencia and por_revisar.secuencia from the v2 step.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // SQLite's ALTER TABLE can't add a primary key column, so outbox is rebuilt as outbox_v2
      // with secuencia, filled from the old rows, and renamed.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null,
            """
            |CREATE TABLE outbox_v2 (
            |  secuencia INTEGER PRIMARY KEY AUTOINCREMENT,
            |  client_uuid TEXT NOT NULL UNIQUE,
            |  kind TEXT NOT NULL,
            |  org_id TEXT NOT NULL,
            |  usuario_id TEXT NOT NULL,
            |  captured_at TEXT NOT NULL,
            |  gps_fix_at TEXT,
            |  schema_version INTEGER NOT NULL,
            |  payload TEXT NOT NULL,
            |  -- Lo que se pinta en «Pendientes» sin decodificar el payload.
            |  resumen TEXT NOT NULL,
            |  huerta_id TEXT,
            |  intentos INTEGER NOT NULL DEFAULT 0,
            |  ultimo_error TEXT,
            |  ultimo_intento TEXT,
            |  subido_en TEXT,
            |  estado_servidor TEXT,
            |  respuesta_servidor TEXT
            |)
            """.trimMargin(), 0)
        // Las filas que ya había reciben su secuencia en el orden de su client_uuid.
        driver.execute(null,
            """
            |INSERT INTO outbox_v2(client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en, estado_servidor, respuesta_servidor)
            |SELECT client_uuid, kind, org_id, usuario_id, captured_at, gps_fix_at, schema_version, payload, resumen, huerta_id, intentos, ultimo_error, ultimo_intento, subido_en, estado_servidor, respuesta_servidor
            |FROM outbox ORDER BY client_uuid
            """.trimMargin(), 0)
        // Dropping the old table also drops its indexes, so outbox_pendientes is created again on
        // the renamed table. IF NOT EXISTS keeps that statement harmless if the index is already
        // there.
        driver.execute(null, "DROP TABLE outbox", 0)
        driver.execute(null, "ALTER TABLE outbox_v2 RENAME TO outbox", 0)
        driver.execute(null,
            "CREATE INDEX IF NOT EXISTS outbox_pendientes ON outbox(usuario_id, subido_en, secuencia)",
            0)
        // Added columns are nullable with no default, so existing rows read NULL in them.
        driver.execute(null, "ALTER TABLE por_revisar ADD COLUMN secuencia INTEGER", 0)
        driver.execute(null, "ALTER TABLE visita_local ADD COLUMN comando_cierre_uuid TEXT", 0)
        driver.execute(null, "ALTER TABLE bajas_de_alcance ADD COLUMN volvio_en TEXT", 0)
        driver.execute(null, "ALTER TABLE foto_local ADD COLUMN origen TEXT", 0)
        // Every existing row has a NULL origen just after the column is added, so building the
        // unique index can't fail on old data.
        driver.execute(null,
            "CREATE UNIQUE INDEX IF NOT EXISTS foto_por_origen ON foto_local(origen)", 0)
      }
      // secuencia_toma is taken from outbox first, then from por_revisar. coalesce leaves it NULL
      // when the take command is in neither table.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, "ALTER TABLE visita_local ADD COLUMN secuencia_toma INTEGER", 0)
        driver.execute(null,
            """
            |UPDATE visita_local
            |SET secuencia_toma = coalesce(
            |  (SELECT o.secuencia FROM outbox o WHERE o.client_uuid = visita_local.comando_toma_uuid),
            |  (SELECT r.secuencia FROM por_revisar r WHERE r.client_uuid = visita_local.comando_toma_uuid)
            |)
            """.trimMargin(), 0)
        // Only fotos_de_visita rows with no secuencia are touched. Each takes the secuencia_toma
        // of the visit whose id appears as "visit_id" in its payload text, and stays NULL when no
        // visit matches. This runs after the update above because it reads the value that update
        // just filled.
        driver.execute(null,
            """
            |UPDATE por_revisar
            |SET secuencia = (
            |  SELECT v.secuencia_toma FROM visita_local v
            |  WHERE por_revisar.payload LIKE '%"visit_id":"' || v.visita_id || '"%'
            |)
            |WHERE kind = 'fotos_de_visita' AND secuencia IS NULL
            """.trimMargin(), 0)
      }
      // NOT NULL DEFAULT 0 gives every existing outbox row 0. The two photo columns start NULL on
      // old rows.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null,
            "ALTER TABLE outbox ADD COLUMN intentos_error_interno INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE foto_local ADD COLUMN subida_confirmada TEXT", 0)
        driver.execute(null, "ALTER TABLE foto_local ADD COLUMN estado_previo TEXT", 0)
      }
      // Returns without touching the database when no block's range was crossed, for example when
      // oldVersion equals newVersion.
      return QueryResult.Unit
    }
  }
}
