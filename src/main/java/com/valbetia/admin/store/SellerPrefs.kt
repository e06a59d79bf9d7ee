/*
 * Reads the seller's selected date and sales time from SharedPreferences and falls back to
 * defaults when a key is unset.
 */
package com.valbetia.admin.store

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The seller's selected date and sales time, in SharedPreferences "seller_prefs". */
object SellerPrefs {

    private fun prefs(context: Context) = context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)

    /** yyyy-MM-dd; today when none is selected. */
    fun getSelectedDate(context: Context): String =
        prefs(context).getString("selected_date", null) ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * An unset sales time gives the empty string, not null.
     */
    fun getCurrentSalesTimeId(context: Context): String = prefs(context).getString("current_sales_time_id", null) ?: ""
}
