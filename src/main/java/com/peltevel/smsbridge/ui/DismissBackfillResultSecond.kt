package com.peltevel.smsbridge.ui

import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Adapts MainViewModel.dismissBackfillResult() to a () -> Unit and discards the returned Job.
 */
internal class DismissBackfillResultSecond(receiver: Any) : AdaptedFunctionReference(0, receiver, MainViewModel::class.java, "dismissBackfillResult", "dismissBackfillResult()Lkotlinx/coroutines/Job;", 8), () -> Unit {
    override fun invoke() {
        (this.receiver as MainViewModel).dismissBackfillResult()
    }
}
