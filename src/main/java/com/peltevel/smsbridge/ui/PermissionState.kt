/*
 * Holds SMS, battery-exemption and notification status as one value; allGood is true only when all
 * three hold.
 */
package com.peltevel.smsbridge.ui

/** Grouped permission/exemption status. */
data class PermissionState(
    val smsGranted: Boolean = false,
    val batteryExempt: Boolean = false,
    val notificationsAllowed: Boolean = true,
) {
    val allGood: Boolean get() = smsGranted && batteryExempt && notificationsAllowed
}
