/*
 * Stores strings in the private SharePayed preferences file; reads give null for unset keys, and
 * writes apply asynchronously.
 */
package com.gallabex.zitisaomiao

import android.content.Context

object SharePayed {
    private fun prefs(context: Context) = context.getSharedPreferences("SharePayed", Context.MODE_PRIVATE)

    fun getString(key: String, context: Context): String? = prefs(context).getString(key, null)

    fun putString(key: String, value: String, context: Context) {
        prefs(context).edit().putString(key, value).apply()
    }
}
