/*
 * Checks the work DAO from AppDatabase under a plain Application: insert fills in the given
 * object's id, getAll returns rows in insertion order, and delete removes only the given row.
 */
package com.ixtafen.tattoo.data

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.work.Work
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun storesListsAndDeletesWorks() {
        val dao = AppDatabase.getDatabase(context).workDao()
        val first = Work()
        val second = Work()
        dao.insert(first)
        dao.insert(second)
        assertNotNull(first.id)

        // The list comparison goes through Work's own equality.
        assertEquals(listOf(first, second), dao.getAll())

        dao.delete(first)
        assertEquals(listOf(second), dao.getAll())
    }
}
