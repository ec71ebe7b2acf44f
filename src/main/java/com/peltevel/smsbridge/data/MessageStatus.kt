/*
 * Delivery states; the DAO queries match them as literal names.
 */
package com.peltevel.smsbridge.data

enum class MessageStatus { PENDING, SENT, FAILED }
