/*
 * Robolectric tests that the launcher screen lists the commission names from resources and that
 * tapping a row starts the paste screen with the matching id. They also check that the paste
 * screen shows that commission's name, and that it shows a toast and finishes when no id arrives.
 */
package com.valbetia.admin

import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommissionActivityTest {

    @Test
    fun launcherListsCommissionsAndOpensTheTappedOne() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(CommissionActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(CommissionActivity::class.java, launch).setup().get()
        val list = shadowOf(activity).contentView as ListView
        // The expected names and the id "c2" come from the app's resource arrays, so these checks
        // follow those arrays.
        assertEquals(listOf("Main Office", "North Branch", "South Branch"), (0 until list.count).map { list.getItemAtPosition(it) })

        // Position 1 is the second row, "North Branch", whose id is expected to be "c2".
        list.performItemClick(null, 1, 1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PasteActivity::class.java.name, started.component!!.className)
        assertEquals("c2", started.getStringExtra("commissionId"))

        // Building the paste screen from the captured intent checks the id round trip from the
        // tapped row to the displayed title.
        val paste = Robolectric.buildActivity(PasteActivity::class.java, started).setup().get()
        assertEquals("North Branch", paste.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun pasteScreenWithoutCommissionIdCloses() {
        val paste = Robolectric.buildActivity(PasteActivity::class.java).create().get()
        assertEquals("Error: Commission ID not found.", ShadowToast.getTextOfLatestToast())
        assertTrue(paste.isFinishing)
    }
}
