/*
 * Pending, sent and failed tallies, each defaulting to zero.
 */
package com.peltevel.smsbridge.ui

data class Counts(val pending: Int = 0, val sent: Int = 0, val failed: Int = 0)
