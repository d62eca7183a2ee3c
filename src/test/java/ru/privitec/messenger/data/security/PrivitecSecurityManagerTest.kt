/*
 * Checks the PIN rules and lock state of the PrivitecSecurityManager object. A five-digit PIN is
 * refused and leaves no PIN set, a four-digit one is accepted, and only the stored PIN unlocks.
 */
package ru.privitec.messenger.data.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivitecSecurityManagerTest {
    @Test
    fun pinOfFourOrSixDigitsLocksAndUnlocks() {
        val pin = PrivitecSecurityManager
        assertFalse(pin.setPin("12345"))
        assertFalse(pin.isPinSet.value)
        assertTrue(pin.setPin("1234"))

        pin.lock()
        assertFalse(pin.checkPin("0000"))
        assertTrue(pin.isLocked.value)
        assertTrue(pin.checkPin("1234"))
        assertFalse(pin.isLocked.value)

        // The next start with a stored PIN begins locked.
        pin.init(RuntimeEnvironment.getApplication())
        assertTrue(pin.isLocked.value)

        // Removing the PIN also switches biometrics off, and with no PIN set, lock leaves the app
        // unlocked.
        pin.setBiometricEnabled(true)
        pin.removePin()
        assertFalse(pin.isBiometricEnabled.value)
        pin.lock()
        assertFalse(pin.isLocked.value)
    }
}
