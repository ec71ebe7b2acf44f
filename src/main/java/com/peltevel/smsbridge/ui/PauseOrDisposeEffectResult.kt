package com.peltevel.smsbridge.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

/**
 * This is handed back as the pause-or-dispose half of a resume/pause lifecycle effect.
 */
class PauseOrDisposeEffectResult : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo when paused or disposed.
    }
}
