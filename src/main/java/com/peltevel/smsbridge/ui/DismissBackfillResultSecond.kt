package com.peltevel.smsbridge.ui

import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Adapts MainViewModel.dismissBackfillResult() to a () -> Unit and discards the returned Job.
 */
internal class DismissBackfillResultSecond(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as MainViewModel).dismissBackfillResult()
    }
}
