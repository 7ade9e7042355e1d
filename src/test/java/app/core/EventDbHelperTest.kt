/*
 * Checks that EventDbHelper returns a saved client event unchanged and that saving null clears it.
 */
package app.core

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rhen.taxiandroid.protocol.PacketClientEventRequest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventDbHelperTest {
    @Test
    fun eventSavedOnAFreshDatabaseIsLoadedBackAndClearedByNull() {
        // Robolectric gives each test a new application, so the database starts empty.
        val db = EventDbHelper(RuntimeEnvironment.getApplication())
        db.saveEvent(PacketClientEventRequest("arrived", 42))
        assertEquals(PacketClientEventRequest("arrived", 42), db.loadEvent())
        db.saveEvent(null)
        // After saving null, there is nothing left to load.
        assertNull(db.loadEvent())
    }
}
