/*
 * Implements AppDatabase for Room and supplies three things: an open delegate that creates, drops
 * and checks the farmers and session tables, an invalidation tracker that watches those tables,
 * and DAO instances built on first use. Room calls createAllTables for a new database file and
 * runs onPreMigrate and the migrations when upgrading. onValidateSchema compares the live schema
 * with the entity definitions, and onOpen starts change tracking. Each DAO receives this database
 * and runs its statements through it, so writes to either table reach observers registered with
 * the tracker.
 */
package com.example.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "UNUSED"])
internal class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first use and then reused. Kotlin's default lazy is synchronized, so
   * concurrent first calls still produce one instance.
   */
  private val _farmerDao: Lazy<FarmerDao> = lazy {
    FarmerDao_Impl(this)
  }

  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version here must stay equal to the one in the @Database annotation. The first hash is
    // the identity that createAllTables stores in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "0009c9b325e487e41303ef1923e41040", "c5cf82a8afd656a8f1370a0e8da78df7") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Runs when the database file is new. The columns and NOT NULL flags must match the
        // expectations built in onValidateSchema, or validation fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `farmers` (`phone` TEXT NOT NULL, `name` TEXT NOT NULL, `village` TEXT NOT NULL, `unionName` TEXT NOT NULL, `upazilla` TEXT NOT NULL, `district` TEXT NOT NULL, `region` TEXT NOT NULL, PRIMARY KEY(`phone`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session` (`id` INTEGER NOT NULL, `token` TEXT NOT NULL, `name` TEXT NOT NULL, `mobile` TEXT NOT NULL, `expireAt` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id makes INSERT OR REPLACE keep a single row, so the stored identity hash is
        // overwritten rather than duplicated.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0009c9b325e487e41303ef1923e41040')")
      }

      // Drops only the two entity tables and leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `farmers`")
        connection.execSQL("DROP TABLE IF EXISTS `session`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection so the Flow from FarmerDao.getAllFarmers can
        // re-query after writes to farmers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table, reads the actual one from the connection and
      // compares the two. Farmers is checked first, and the first mismatch returns false with an
      // Expected/Found message, so session is not examined when farmers differs.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsFarmers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, not-null flag, position in the primary key (0
        // means not part of it), default value and origin. Phone is the only primary key column.
        _columnsFarmers.put("phone", TableInfo.Column("phone", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFarmers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFarmers.put("village", TableInfo.Column("village", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFarmers.put("unionName", TableInfo.Column("unionName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFarmers.put("upazilla", TableInfo.Column("upazilla", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFarmers.put("district", TableInfo.Column("district", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFarmers.put("region", TableInfo.Column("region", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFarmers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFarmers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFarmers: TableInfo = TableInfo("farmers", _columnsFarmers, _foreignKeysFarmers, _indicesFarmers)
        val _existingFarmers: TableInfo = read(connection, "farmers")
        if (!_infoFarmers.equals(_existingFarmers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |farmers(com.example.data.db.FarmerEntity).
              | Expected:
              |""".trimMargin() + _infoFarmers + """
              |
              | Found:
              |""".trimMargin() + _existingFarmers)
        }
        val _columnsSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSession.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("token", TableInfo.Column("token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("mobile", TableInfo.Column("mobile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // expireAt is the only nullable column, matching its plain TEXT declaration in
        // createAllTables.
        _columnsSession.put("expireAt", TableInfo.Column("expireAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSession: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSession: TableInfo = TableInfo("session", _columnsSession, _foreignKeysSession, _indicesSession)
        val _existingSession: TableInfo = read(connection, "session")
        if (!_infoSession.equals(_existingSession)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |session(com.example.data.db.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSession + """
              |
              | Found:
              |""".trimMargin() + _existingSession)
        }
        // Reached only when both tables match exactly.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both entity tables are tracked, with no FTS shadow tables and no views mapped to them.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "farmers", "session")
  }

  public override fun clearAllTables() {
    // The false argument tells Room that no foreign keys need handling, which is consistent with
    // the empty foreign key sets in onValidateSchema.
    super.performClear(false, "farmers", "session")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // FarmerDao_Impl reports an empty converter list, since every farmers column is plain TEXT.
    _typeConvertersMap.put(FarmerDao::class, FarmerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migrations are declared, so this method and createAutoMigrations both return empty
   * collections.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily created instance on every call.
   */
  public override fun farmerDao(): FarmerDao = _farmerDao.value

  public override fun sessionDao(): SessionDao = _sessionDao.value
}
