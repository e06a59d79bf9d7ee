/*
 * Robolectric tests of the paste screen. Each test opens it for commission "c1" with an empty
 * submission store, then drives it through its buttons and text field. They check the delayed live
 * totals and line colours, clipboard pasting, and what submit saves once closed numbers and top
 * limits are applied. Preferences are written before submit so the screen reads them when it
 * filters.
 */
package com.valbetia.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.CommissionStore.SubmissionBlock
import com.valbetia.admin.store.CommissionStore.SubmissionEntry
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasteActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: PasteActivity
    private val pasteArea get() = activity.findViewById<EditText>(R.id.etPasteArea)

    @Before
    fun openPasteScreen() {
        // The store is a process-wide object, so earlier submissions would otherwise make single()
        // fail.
        CommissionStore.submissions.clear()
        val intent = Intent(app, PasteActivity::class.java).putExtra("commissionId", "c1")
        activity = Robolectric.buildActivity(PasteActivity::class.java, intent).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Returns an editor, and callers commit synchronously so the values exist before the next
     * click.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit()

    /**
     * Results are checked right after the click without idling the looper, so submit has to act on
     * the current text, not on the delayed live check.
     */
    private fun submit(lines: String) {
        pasteArea.setText(lines)
        activity.findViewById<Button>(R.id.btnSubmit).performClick()
    }

    @Test
    fun liveCheckTotalsAndColoursLinesAfterTheWait() {
        pasteArea.setText("12.34=1000\nhello\n---\n90R500")
        // The live check waits 300 ms after an edit: at 299 ms nothing is shown, and one more
        // millisecond runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        assertEquals("", text(R.id.tvLastTotal))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        // "Last" is the top block, above the first "---": 12.34=1000 gives 12 and 34 at 1000,
        // which is 2000. The total adds 90R500, which gives 90 and 09 at 500, for 3000.
        assertEquals("Last: 2000", text(R.id.tvLastTotal))
        assertEquals("Total: 3000", text(R.id.tvGrandTotal))

        val spans = pasteArea.text.getSpans(0, pasteArea.text.length, ForegroundColorSpan::class.java)
        val colourAt = { start: Int -> spans.single { pasteArea.text.getSpanStart(it) == start }.foregroundColor }
        // Only the three lines that are not separators get a colour. "12.34=1000\n" is 11
        // characters, so "hello" starts at 11, and "hello\n---\n" adds 10, so 90R500 starts at 21.
        assertEquals(3, spans.size)
        assertEquals(ContextCompat.getColor(activity, R.color.primary_green), colourAt(0))
        assertEquals(ContextCompat.getColor(activity, R.color.text_red), colourAt(11))
        assertEquals(ContextCompat.getColor(activity, R.color.primary_green), colourAt(21))
    }

    @Test
    fun pastePutsTheClipOnTop() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("bets", "34=100"))
        activity.findViewById<Button>(R.id.btnPaste).performClick()
        // With an empty field the clip becomes the whole text, with no separator.
        assertEquals("34=100", pasteArea.text.toString())

        clipboard.setPrimaryClip(ClipData.newPlainText("bets", "12=500"))
        activity.findViewById<Button>(R.id.btnPaste).performClick()
        // A later paste goes above the existing text with a "---" line between, so the newest
        // block is always on top.
        assertEquals("12=500\n---\n34=100", pasteArea.text.toString())

        clipboard.setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/1")))
        activity.findViewById<Button>(R.id.btnPaste).performClick()
        // A clip holding only a URI leaves the text unchanged.
        assertEquals("12=500\n---\n34=100", pasteArea.text.toString())
    }

    @Test
    fun submitDropsClosedNumbersCutsAtLimitsAndSaves() {
        prefs("close_numbers").putStringSet("numbers", setOf("34")).commit()
        prefs("top_close_numbers").putInt("56", 300).commit()
        prefs("seller_prefs").putString("selected_date", "2026-12-01").putString("current_sales_time_id", "am").commit()

        // 34 is closed, so its line is dropped. 56 has a limit of 300, so 400 is cut to 300. 12
        // has no limit and passes. A line with no entries left produces no block, and each block
        // total is the sum after filtering.
        submit("12=1000\n34=500\n56 400")

        val saved = CommissionStore.submissions.single()
        assertEquals("c1", saved.commissionId)
        assertEquals(
            listOf(
                SubmissionBlock("12=1000", 1000, listOf(SubmissionEntry("12", 1000))),
                SubmissionBlock("56 400", 300, listOf(SubmissionEntry("56", 300)))
            ),
            saved.blocks
        )
        assertEquals("2026-12-01", saved.date)
        assertEquals("am", saved.salesTimeId)
        // A successful submit shows exactly one toast and closes the screen.
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun submitWithNothingValidOrAllClosedStaysOpen() {
        submit("hello")
        // No line parses here, so the message differs from the case below where lines parse but
        // every number is closed.
        assertEquals("No valid entries to submit.", ShadowToast.getTextOfLatestToast())

        prefs("close_numbers").putStringSet("numbers", setOf("12")).commit()
        submit("12=100")
        assertEquals("No entries left to submit after filtering.", ShadowToast.getTextOfLatestToast())
        assertTrue(CommissionStore.submissions.isEmpty())
        // Neither failure saves anything or closes the screen, so the seller can edit and submit
        // again.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun limitIsSharedByTheEntriesOfOneNumber() {
        prefs("top_close_numbers").putInt("12", 1500).commit()
        // The 1500 limit on 12 spans lines: the first gets 1000 and the second is cut to 500. In
        // "12.34=700", 12 has nothing left and is dropped, while 34 has no limit and keeps 700, so
        // that block totals 700.
        submit("12=1000\n12 1000\n12.34=700")

        val saved = CommissionStore.submissions.single()
        assertEquals(
            listOf(
                SubmissionBlock("12=1000", 1000, listOf(SubmissionEntry("12", 1000))),
                SubmissionBlock("12 1000", 500, listOf(SubmissionEntry("12", 500))),
                SubmissionBlock("12.34=700", 700, listOf(SubmissionEntry("34", 700)))
            ),
            saved.blocks
        )
        // Without a selection the date is today's and the sales time is empty.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), saved.date)
        assertEquals("", saved.salesTimeId)
    }

    @Test
    fun cancelClosesTheScreen() {
        activity.findViewById<Button>(R.id.btnCancel).performClick()
        assertTrue(activity.isFinishing)
    }
}
