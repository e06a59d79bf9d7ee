/*
 * Caps the total amount of each number against a per-number limit stored in SharedPreferences. The
 * capped list goes to the callback before resolveEntries returns, and the remaining allowance
 * lives only for that one call.
 */
package com.valbetia.admin.store

import android.content.Context

/** Top limits: SharedPreferences "top_close_numbers" holds an Int limit under a number as key. */
object TopCloseNumberStore {

    data class Entry(val number: String, val amount: Int)

    /**
     * The amounts of one number together may not pass its limit: an entry is cut to what is left of
     * the limit and dropped when nothing is left. Numbers without a limit pass unchanged, in order.
     */
    fun resolveEntries(context: Context, entries: List<Entry>, onResolved: (List<Entry>) -> Unit) {
        val prefs = context.getSharedPreferences("top_close_numbers", Context.MODE_PRIVATE)
        val left = mutableMapOf<String, Int>()
        onResolved(entries.mapNotNull { entry ->
            if (!prefs.contains(entry.number)) return@mapNotNull entry
            // The first entry of a number reads its stored limit, and later entries use what the
            // map says is left. Example: with a limit of 1500, entries of 1000 and 1000 become
            // 1000 and 500, and a third entry of that number is dropped.
            val limitLeft = left.getOrPut(entry.number) { prefs.getInt(entry.number, 0) }
            val amount = minOf(entry.amount, limitLeft)
            left[entry.number] = limitLeft - amount
            if (amount > 0) entry.copy(amount = amount) else null
        })
    }
}
