/*
 * Lets Room store TxnType values as their enum names and read them back.
 */
package com.peltevel.smsbridge.data

import androidx.room.TypeConverter
import com.peltevel.smsbridge.parse.TxnType

class Converters {
    @TypeConverter
    fun txnTypeToString(t: TxnType): String = t.name

    @TypeConverter
    fun stringToTxnType(s: String): TxnType = TxnType.valueOf(s)
}
