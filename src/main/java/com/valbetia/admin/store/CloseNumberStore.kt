/*
 * Filters entries against the set of closed numbers read from SharedPreferences. The result goes
 * to the callback directly, before resolveEntries returns.
 */
package com.valbetia.admin.store

import android.content.Context

/** Closed numbers: the string set "numbers" in SharedPreferences "close_numbers". */
object CloseNumberStore {

    data class Entry(val number: String, val amount: Int)

    /** Drops every entry whose number is closed and hands on the rest, in order. */
    fun resolveEntries(context: Context, entries: List<Entry>, onResolved: (List<Entry>) -> Unit) {
        val closed = context.getSharedPreferences("close_numbers", Context.MODE_PRIVATE)
            .getStringSet("numbers", null) ?: emptySet()
        onResolved(entries.filter { it.number !in closed })
    }
}
