/*
 * Keeps the app's offline PIN lock state. A SHA-256 hex hash of the PIN and two flags, PIN enabled
 * and biometric enabled, are stored in private SharedPreferences and mirrored into three
 * StateFlows for observers. init must run before setPin, removePin, checkPin or
 * setBiometricEnabled, because each of them uses the lateinit prefs. After init a stored PIN
 * starts the app locked, checkPin or unlock clears the lock, and lock applies it again only while
 * a PIN is set.
 */
package ru.privitec.messenger.data.security

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-side security manager for offline PIN handling.
 * Stores only PIN hash in SharedPreferences and exposes simple lock state.
 */
object PrivitecSecurityManager {
    private const val PREFS_NAME = "privitec_security_prefs"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_PIN_ENABLED = "pin_enabled"
    private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"

    private lateinit var prefs: SharedPreferences

    private val _isLocked = MutableStateFlow(false)
    val isLocked: StateFlow<Boolean> = _isLocked.asStateFlow()

    private val _isPinSet = MutableStateFlow(false)
    val isPinSet: StateFlow<Boolean> = _isPinSet.asStateFlow()

    private val _isBiometricEnabled = MutableStateFlow(false)
    val isBiometricEnabled: StateFlow<Boolean> = _isBiometricEnabled.asStateFlow()

    fun init(context: Context) {
        // The application context is used so this long-lived singleton holds no reference to an
        // Activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A PIN counts as set only when the flag is true and the stored hash is non-blank. If
        // either is missing, the app starts unlocked.
        val hasPin = prefs.getBoolean(KEY_PIN_ENABLED, false) &&
            !prefs.getString(KEY_PIN_HASH, null).isNullOrBlank()

        _isPinSet.value = hasPin
        _isBiometricEnabled.value = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)

        if (hasPin) {
            _isLocked.value = true
        }
    }

    private fun hashPin(pin: String): String {
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string to compare in checkPin.
        val result = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray())
        return result.joinToString("") { "%02x".format(it) }
    }

    fun setPin(pin: String): Boolean {
        // Only 4- or 6-character PINs are accepted. For example, "12345" returns false and nothing
        // is stored.
        if (pin.length != 4 && pin.length != 6) return false

        val pinHash = hashPin(pin)
        // apply() writes to disk in the background, while the flows below update at once.
        prefs.edit()
            .putString(KEY_PIN_HASH, pinHash)
            .putBoolean(KEY_PIN_ENABLED, true)
            .apply()

        _isPinSet.value = true
        _isLocked.value = false
        return true
    }

    fun removePin() {
        // Removing the PIN also turns biometrics off, so biometric unlock cannot remain without a
        // PIN.
        prefs.edit()
            .remove(KEY_PIN_HASH)
            .putBoolean(KEY_PIN_ENABLED, false)
            .putBoolean(KEY_BIOMETRIC_ENABLED, false)
            .apply()

        _isPinSet.value = false
        _isBiometricEnabled.value = false
        _isLocked.value = false
    }

    fun checkPin(pin: String): Boolean {
        // With no stored hash, every check fails and the lock state stays unchanged.
        val storedHash = prefs.getString(KEY_PIN_HASH, null) ?: return false
        val isValid = hashPin(pin) == storedHash
        if (isValid) {
            _isLocked.value = false
        }
        return isValid
    }

    fun unlock() {
        _isLocked.value = false
    }

    fun lock() {
        // With no PIN set, lock() does nothing, so the app is never locked with nothing to unlock
        // it.
        if (_isPinSet.value) {
            _isLocked.value = true
        }
    }

    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
        _isBiometricEnabled.value = enabled
    }
}
