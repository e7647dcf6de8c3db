// Stand-in for Tencent's MMKV, whose AAR carries only Android native libraries that don't load on
// the JVM. It has just the calls the project makes and keeps the values in the app's
// SharedPreferences, so they last from one launch to the next.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV(private val prefs: SharedPreferences) {

    fun encode(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: Int) = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: String?) = prefs.edit().putString(key, value).commit()

    fun putBoolean(key: String, value: Boolean) = encode(key, value)

    fun decodeBool(key: String, defaultValue: Boolean) = prefs.getBoolean(key, defaultValue)

    fun decodeInt(key: String, defaultValue: Int) = prefs.getInt(key, defaultValue)

    fun decodeString(key: String, defaultValue: String? = null): String? = prefs.getString(key, defaultValue)

    companion object {
        private lateinit var prefs: SharedPreferences

        fun initialize(context: Context) {
            prefs = context.getSharedPreferences("mmkv", Context.MODE_PRIVATE)
        }

        fun defaultMMKV() = MMKV(prefs)
    }
}
