/*
 * Stores the app's saved works in one SQLite table through a single shared SQLiteOpenHelper.
 * WorkDao does the inserts, reads and deletes on that helper. getDatabase builds the helper once
 * per process from the application context, so it never holds on to an Activity.
 */
package com.ixtafen.tattoo.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.work.Work

/**
 * The app's database: one table of saved works. Small enough to be used on the main thread,
 * as the screens do.
 */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "app.db", null, 1) {

    private val workDao = WorkDao(this)

    fun workDao(): WorkDao = workDao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE work (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
                "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        @JvmStatic
        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Double-checked: once the instance is set, the volatile read skips the lock. The
                // second check inside the lock keeps two threads from both building an instance.
                instance ?: AppDatabase(context.applicationContext).also { instance = it }
            }
    }
}

class WorkDao internal constructor(private val helper: SQLiteOpenHelper) {

    /** Stores the work and gives it the new row id. */
    fun insert(work: Work) {
        val values = ContentValues().apply {
            put("name", work.name)
            put("created_at", work.createdAt)
            put("updated_at", work.updatedAt)
        }
        // insertOrThrow throws SQLException on failure, so work.id is only ever assigned a real
        // row id. AUTOINCREMENT keeps ids from being reused after deletes.
        work.id = helper.writableDatabase.insertOrThrow("work", null, values)
    }

    fun getAll(): MutableList<Work> {
        val works = mutableListOf<Work>()
        // Indexes 0 to 3 follow the column order in this SELECT. With no ORDER BY, rows come in
        // whatever order SQLite returns. use closes the cursor even if reading throws.
        helper.readableDatabase.rawQuery("SELECT id, name, created_at, updated_at FROM work", null).use { c ->
            while (c.moveToNext()) {
                works.add(Work(c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3)))
            }
        }
        return works
    }

    fun delete(work: Work) {
        // Deletes by id alone; a work whose id matches no row changes nothing.
        helper.writableDatabase.delete("work", "id = ?", arrayOf(work.id.toString()))
    }
}
