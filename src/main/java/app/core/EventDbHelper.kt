/*
 * Persists at most one pending client event, an event string with an order id, in a single SQLite
 * table. saveEvent empties the table before inserting, so only the latest request is kept, and
 * clearEvents empties it without inserting. loadEvent first probes the table and rebuilds it if
 * the probe throws, then reads the rows and returns the last one, or null when there are none.
 */
package app.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import logging.Logger
import logging.LoggerFactory
import rhen.taxiandroid.protocol.PacketClientEventRequest

/**
 * onCreate creates the table; loadEvent recreates it when the probe query fails. onUpgrade does
 * nothing.
 */
class EventDbHelper(context: Context) : SQLiteOpenHelper(context, DbConfig.DEFAULT.name, null, DbConfig.DEFAULT.version) {
    private val log: Logger = LoggerFactory.getLogger(EventDbHelper::class.java)

    fun saveEvent(request: PacketClientEventRequest?) {
        // Runs even for a null request, so saving null just deletes the stored event.
        clearEvents()
        if (request != null) {
            val db = writableDatabase
            val cv = ContentValues().also {
                it.put(eventColumn, request.event)
                it.put(orderIdColumn, request.orderid)
            }
            db.insert(tableName, null, cv)
            log.debug("Сохранение события : $request")
        }
    }

    fun clearEvents() {
        // Any failure here, including a missing table, is swallowed, and the debug line below is
        // written either way.
        try {
            val db = writableDatabase
            db.delete(tableName, null, null)
        } catch (_: Throwable) {

        }
        log.debug("Удаление сохраненного события  ")
    }

    fun loadEvent(): PacketClientEventRequest? {
        val db = writableDatabase
        // This placeholder is returned only if moveToFirst fails on a non-empty cursor; every
        // other path overwrites it or returns null.
        var result: PacketClientEventRequest? = PacketClientEventRequest("", 0)
        // a failing query means the table is missing or broken, so it is recreated
        try {
            db.query(tableName, arrayOf(eventColumn, orderIdColumn), null,
                null, null, null, null).close()
        } catch (ex: java.lang.Exception) {
            db.execSQL("DROP TABLE IF EXISTS $tableName")
            db.execSQL(createTableSql)
        }
        var c: Cursor? = null
        try {
            c = db.query(tableName, arrayOf(eventColumn, orderIdColumn), null,
                null, null, null, null)
        } catch (ex: java.lang.Exception) {

        }

        // A null cursor means the second query also failed; an empty table gives null too.
        if (c == null || c.count == 0) {
            c?.close()
            return null
        }

        if (c.moveToFirst()) {
            do {
                val event = c.getString(c.getColumnIndex(eventColumn))
                val orderId= c.getInt(c.getColumnIndex(orderIdColumn))
                // Each row replaces result, so with several rows the last one read is returned.
                result = PacketClientEventRequest(event, orderId)
                log.debug("Востановление event : $event")

            } while (c.moveToNext())
        }
        if (!c.isClosed) c.close()
        return result
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL(createTableSql)
    }

    /**
     * A version change leaves the existing table as it is.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, i: Int, i1: Int) {

    }

    companion object {
        private val tableName = "tblevent"
        private val eventColumn = "event"
        private val orderIdColumn = "orderid"
        /**
         * Creates the table on a fresh database, and again after a failed probe query.
         */
        private val createTableSql = "create table $tableName ( $eventColumn text, $orderIdColumn integer );"
    }
}
