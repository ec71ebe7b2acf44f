/*
 * Top-level helpers turn epoch-millisecond timestamps into display text in the device's default
 * time zone. They also turn cent amounts into grouped shilling strings.
 */
package com.peltevel.smsbridge.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

// Shared date and money formatting.
private val dateTime = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")
/**
 * Month and weekday names follow the default locale, because ofPattern is called without an
 * explicit locale.
 */
private val dateOnly = DateTimeFormatter.ofPattern("d MMM yyyy")
private val dayHeading = DateTimeFormatter.ofPattern("EEEE d MMM")
private val timeOnly = DateTimeFormatter.ofPattern("HH:mm")

fun formatDateTime(millis: Long?): String =
    millis?.let { dateTime.format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())) } ?: "never"

fun formatDate(millis: Long): String =
    dateOnly.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

fun formatTime(millis: Long): String =
    timeOnly.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

/** "Today" / "Yesterday" / "Tuesday 8 Jul". */
fun dayHeading(millis: Long): String {
    val day = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
    // LocalDate.now() also uses the system default zone, so the comparison with day is made in the
    // same zone.
    val today = LocalDate.now()
    return when (day) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> dayHeading.format(day)
    }
}

fun localDate(millis: Long): LocalDate =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

/** KES amounts arrive in cents; shillings are rendered with 2 decimals and grouping. */
fun formatCents(cents: Long): String =
    String.format(Locale.US, "%,d.%02d", abs(cents) / 100, abs(cents) % 100)

/**
 * formatCents drops the sign, so -123456 shows as "KES 1,234.56"; use formatSigned when the
 * direction matters.
 */
fun formatKes(cents: Long): String = "KES " + formatCents(cents)

/** Explicit sign followed by the absolute amount. */
fun formatSigned(cents: Long): String = (if (cents < 0) "-" else "+") + formatCents(cents)

fun relativeTime(millis: Long?, now: Long = System.currentTimeMillis()): String {
    if (millis == null) return "never"
    // Integer division truncates. For example, 90 minutes gives "1 h ago", and a timestamp in the
    // future gives a negative count, which reads "just now". From 24 hours on, the plain date is
    // shown.
    val minutes = (now - millis) / 60_000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 24 * 60 -> "${minutes / 60} h ago"
        else -> formatDate(millis)
    }
}
