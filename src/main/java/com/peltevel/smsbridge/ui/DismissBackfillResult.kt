package com.peltevel.smsbridge.ui

/**
 * Adapts MainViewModel.dismissBackfillResult() to a () -> Unit and discards the returned Job.
 */
internal class DismissBackfillResult(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissBackfillResult()
    }
}
