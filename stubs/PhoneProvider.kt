// Stand-in for the phone's call log (CallLog.Calls) and contacts (ContactsContract's Phone rows),
// which Robolectric lacks: one provider on both authorities that keeps the rows a run inserts in
// an in-memory SQLite database and answers queries with their projection, selection and sort order.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.Robolectric

/**
 * Keeps the rows in an in-memory SQLite database, with one table for each authority, and passes
 * every query, insert, update and delete straight to it.
 */
class PhoneProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calls (${CallLog.Calls._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${CallLog.Calls.NUMBER} TEXT, " +
                "${CallLog.Calls.CACHED_NAME} TEXT, ${CallLog.Calls.DATE} INTEGER, ${CallLog.Calls.TYPE} INTEGER, " +
                "${CallLog.Calls.DURATION} INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE phones (${Phone._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Phone.CONTACT_ID} TEXT, " +
                "${Phone.DISPLAY_NAME} TEXT, ${Phone.NUMBER} TEXT)"
        )
        return true
    }

    private fun table(uri: Uri) = if (uri.authority == CallLog.AUTHORITY) "calls" else "phones"

    /**
     * This stub checks no permission, unlike the real call log and contacts providers, which
     * require READ_CALL_LOG or READ_CONTACTS.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update(table(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = db.delete(table(uri), selection, selectionArgs)

    /**
     * Always null in this stub, whereas the real providers report a MIME type for their URIs.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        /** Registers a new, empty provider for the call log and the contacts. */
        fun register() {
            Robolectric.buildContentProvider(PhoneProvider::class.java)
                .create(ProviderInfo().apply { authority = CallLog.AUTHORITY + ";" + ContactsContract.AUTHORITY })
        }

        fun addCall(context: Context, number: String, name: String?, date: Long, type: Int, duration: Long) {
            context.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number)
                put(CallLog.Calls.CACHED_NAME, name)
                put(CallLog.Calls.DATE, date)
                put(CallLog.Calls.TYPE, type)
                put(CallLog.Calls.DURATION, duration)
            })
        }

        fun addContact(context: Context, id: String, name: String, number: String) {
            context.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                put(Phone.CONTACT_ID, id)
                put(Phone.DISPLAY_NAME, name)
                put(Phone.NUMBER, number)
            })
        }
    }
}
