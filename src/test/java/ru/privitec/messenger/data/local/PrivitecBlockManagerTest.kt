/*
 * Seeds the block-list file with u1 and lets init load it. It then toggles u1 and u2 and checks
 * the returned states, the in-memory set and the JSON written back.
 */
package ru.privitec.messenger.data.local

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivitecBlockManagerTest {
    @Test
    fun toggleBlocksAndUnblocksAndTheListIsKeptInItsFile() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "privitec_blocked_contacts.json")
        file.writeText("[\"u1\"]")
        PrivitecBlockManager.init(app)
        assertTrue(PrivitecBlockManager.isBlocked("u1"))

        // toggleBlock returns the new state: false because u1, read from the file, is now
        // unblocked, and true because u2 is now blocked.
        assertFalse(PrivitecBlockManager.toggleBlock(app, "u1"))
        assertTrue(PrivitecBlockManager.toggleBlock(app, "u2"))
        assertEquals(setOf("u2"), PrivitecBlockManager.blockedUserIds.value)
        assertEquals("[\"u2\"]", file.readText())
    }
}
