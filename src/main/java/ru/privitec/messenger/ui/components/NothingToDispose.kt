/*
 * A disposal result with nothing to clean up, for effects without resources.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.runtime.DisposableEffectResult

class NothingToDispose : DisposableEffectResult {
    override fun dispose() {
        // No-op
    }
}
