/*
 * Runs the FarmerDao queries against the database through Room's connection helpers. Inserts bind
 * each FarmerEntity to an INSERT OR REPLACE through one adapter built in the constructor. Reads
 * prepare a statement, look up column indexes by name, step through the rows and map each one back
 * into a FarmerEntity. One-shot calls go through performSuspending, while getAllFarmers returns a
 * Flow from createFlow that re-runs its query whenever the farmers table is written. Each
 * statement prepared here is closed in a finally block.
 */
package com.example.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "UNUSED"])
public class FarmerDao_Impl(
  __db: RoomDatabase,
) : FarmerDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused across insertFarmers calls.
   */
  private val __insertAdapterOfFarmerEntity: EntityInsertAdapter<FarmerEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFarmerEntity = object : EntityInsertAdapter<FarmerEntity>() {
      // A row whose phone already exists is replaced with all seven new values, so inserting the
      // same phone twice leaves one row holding the later data.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `farmers` (`phone`,`name`,`village`,`unionName`,`upazilla`,`district`,`region`) VALUES (?,?,?,?,?,?,?)"

      // Placeholder indexes 1 to 7 follow the column order in createQuery. Reorder both together,
      // or values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: FarmerEntity) {
        statement.bindText(1, entity.phone)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.village)
        statement.bindText(4, entity.unionName)
        statement.bindText(5, entity.upazilla)
        statement.bindText(6, entity.district)
        statement.bindText(7, entity.region)
      }
    }
  }

  /**
   * Read-only is false and in-transaction is true, so the whole list is written in one transaction
   * and a failure partway leaves no rows from this call.
   */
  public override suspend fun insertFarmers(farmers: List<FarmerEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFarmerEntity.insert(_connection, farmers)
  }

  public override fun getAllFarmers(): Flow<List<FarmerEntity>> {
    val _sql: String = "SELECT * FROM farmers ORDER BY name ASC"
    // The false argument means the query is not wrapped in a transaction. The block re-runs and
    // emits a new list whenever the tracked farmers table changes.
    return createFlow(__db, false, arrayOf("farmers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name once per run, before stepping. A missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVillage: Int = getColumnIndexOrThrow(_stmt, "village")
        val _columnIndexOfUnionName: Int = getColumnIndexOrThrow(_stmt, "unionName")
        val _columnIndexOfUpazilla: Int = getColumnIndexOrThrow(_stmt, "upazilla")
        val _columnIndexOfDistrict: Int = getColumnIndexOrThrow(_stmt, "district")
        val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _result: MutableList<FarmerEntity> = mutableListOf()
        // Each true step is one row, already in ascending name order. An empty table yields an
        // empty list.
        while (_stmt.step()) {
          val _item: FarmerEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVillage: String
          _tmpVillage = _stmt.getText(_columnIndexOfVillage)
          val _tmpUnionName: String
          _tmpUnionName = _stmt.getText(_columnIndexOfUnionName)
          val _tmpUpazilla: String
          _tmpUpazilla = _stmt.getText(_columnIndexOfUpazilla)
          val _tmpDistrict: String
          _tmpDistrict = _stmt.getText(_columnIndexOfDistrict)
          val _tmpRegion: String
          _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          // Arguments are positional, in the order phone, name, village, unionName, upazilla,
          // district, region.
          _item = FarmerEntity(_tmpPhone,_tmpName,_tmpVillage,_tmpUnionName,_tmpUpazilla,_tmpDistrict,_tmpRegion)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getFarmerByPhone(phone: String): FarmerEntity? {
    // The same phone is bound to both placeholders. A stored 99123 is found by 99123 through
    // equality and by 123 through the suffix LIKE.
    val _sql: String = "SELECT * FROM farmers WHERE phone = ? OR phone LIKE '%' || ? LIMIT 1"
    // Read-only and without a transaction, since the query only reads one row.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, phone)
        _argIndex = 2
        _stmt.bindText(_argIndex, phone)
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVillage: Int = getColumnIndexOrThrow(_stmt, "village")
        val _columnIndexOfUnionName: Int = getColumnIndexOrThrow(_stmt, "unionName")
        val _columnIndexOfUpazilla: Int = getColumnIndexOrThrow(_stmt, "upazilla")
        val _columnIndexOfDistrict: Int = getColumnIndexOrThrow(_stmt, "district")
        val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _result: FarmerEntity?
        if (_stmt.step()) {
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVillage: String
          _tmpVillage = _stmt.getText(_columnIndexOfVillage)
          val _tmpUnionName: String
          _tmpUnionName = _stmt.getText(_columnIndexOfUnionName)
          val _tmpUpazilla: String
          _tmpUpazilla = _stmt.getText(_columnIndexOfUpazilla)
          val _tmpDistrict: String
          _tmpDistrict = _stmt.getText(_columnIndexOfDistrict)
          val _tmpRegion: String
          _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          _result = FarmerEntity(_tmpPhone,_tmpName,_tmpVillage,_tmpUnionName,_tmpUpazilla,_tmpDistrict,_tmpRegion)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFarmerByShortPhone(shortPhone: String): FarmerEntity? {
    // Suffix match only, with no equality test. An exact phone still matches because the leading
    // '%' can match zero characters.
    val _sql: String = "SELECT * FROM farmers WHERE phone LIKE '%' || ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // This query has a single placeholder, so only index 1 is bound.
        _stmt.bindText(_argIndex, shortPhone)
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfVillage: Int = getColumnIndexOrThrow(_stmt, "village")
        val _columnIndexOfUnionName: Int = getColumnIndexOrThrow(_stmt, "unionName")
        val _columnIndexOfUpazilla: Int = getColumnIndexOrThrow(_stmt, "upazilla")
        val _columnIndexOfDistrict: Int = getColumnIndexOrThrow(_stmt, "district")
        val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _result: FarmerEntity?
        if (_stmt.step()) {
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpVillage: String
          _tmpVillage = _stmt.getText(_columnIndexOfVillage)
          val _tmpUnionName: String
          _tmpUnionName = _stmt.getText(_columnIndexOfUnionName)
          val _tmpUpazilla: String
          _tmpUpazilla = _stmt.getText(_columnIndexOfUpazilla)
          val _tmpDistrict: String
          _tmpDistrict = _stmt.getText(_columnIndexOfDistrict)
          val _tmpRegion: String
          _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          _result = FarmerEntity(_tmpPhone,_tmpName,_tmpVillage,_tmpUnionName,_tmpUpazilla,_tmpDistrict,_tmpRegion)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM farmers"
    // Runs as a write inside a transaction. Once it commits, an active getAllFarmers Flow
    // re-queries and emits an empty list.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step executes the DELETE. It returns no rows, so the step result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Used by AppDatabase_Impl.getRequiredTypeConverterClasses. The list is empty because no
     * farmers column needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
