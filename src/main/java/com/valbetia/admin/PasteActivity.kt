/*
 * Lets the user paste or type betting text, shows running totals with each line colored by whether
 * CopyLogic accepted it, and submits the accepted entries to the selected commission. Each edit
 * schedules a re-check 300 ms later through the shared handler. The check parses every block
 * between "---" separator lines, shows the first block's total as "Last" and the sum of all blocks
 * as "Total", and recolors the text. On submit, the whole text is parsed once and grouped into
 * blocks by source line. The entries then pass through CloseNumberStore and TopCloseNumberStore
 * callbacks, are rebuilt into blocks and saved with the date and sales-time ID from SellerPrefs.
 */
package com.valbetia.admin

import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.valbetia.admin.parser.CopyLogic
import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.TopCloseNumberStore

class PasteActivity : AppCompatActivity() {

    private lateinit var etPasteArea: EditText
    private lateinit var tvLastTotal: TextView
    private lateinit var tvGrandTotal: TextView
    private lateinit var tvHeaderTitle: TextView
    private lateinit var btnCancel: Button
    private lateinit var btnPaste: Button
    private lateinit var btnSubmit: Button

    /**
     * Read from the "commissionId" intent extra; onCreate finishes the activity when it is null,
     * which is what the later non-null assertion in proceedSubmit relies on.
     */
    private var commissionId: String? = null

    /**
     * Bound to the main looper so the delayed validation runs on the UI thread and may touch the
     * views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks in the watcher can cancel a validation that is
     * already pending.
     */
    private val validationRunnable = Runnable { validateAndHighlightText() }

    /**
     * validateAndHighlightText removes and re-adds this same instance around its own setText.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (s == null) return
            // Cancelling before re-posting means only the last edit in a burst triggers
            // validation: three keystrokes 100 ms apart run it once, 300 ms after the third.
            handler.removeCallbacks(validationRunnable) // reset debounce timer

            // re-highlight after 300 ms of no typing
            handler.postDelayed(validationRunnable, 300)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paste)

        // The ID is checked before any view is looked up; finish plus return skips the rest of
        // setup, so no listener is ever attached.
        commissionId = intent.getStringExtra("commissionId")
        if (commissionId == null) {
            Toast.makeText(this, "Error: Commission ID not found.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        etPasteArea = findViewById(R.id.etPasteArea)
        tvLastTotal = findViewById(R.id.tvLastTotal)
        tvGrandTotal = findViewById(R.id.tvGrandTotal)
        tvHeaderTitle = findViewById(R.id.tvTitle)
        btnCancel = findViewById(R.id.btnCancel)
        btnPaste = findViewById(R.id.btnPaste)
        btnSubmit = findViewById(R.id.btnSubmit)


        // Looks up the display name in CommissionActivity.staticCommissionList; an ID with no
        // match leaves the title empty.
        val selectedCommissionName = CommissionActivity.staticCommissionList.firstOrNull { it.commissionId == commissionId }?.name.orEmpty()
        tvHeaderTitle.text = selectedCommissionName
        // Attached after all views are bound; pasting through setText also fires it, so pasted
        // text gets validated too.
        etPasteArea.addTextChangedListener(textWatcher)

        btnCancel.setOnClickListener { finish() }
        btnPaste.setOnClickListener { pasteFromClipboard() }
        btnSubmit.setOnClickListener {  submitEntriesWithReview() }
    }

    /**
     * New clipboard text is placed above the existing text with a "---" line between them, so the
     * first block is always the latest paste. Existing "A" plus pasted "B" gives "B\n---\nA". A
     * clip without text leaves the editor unchanged.
     */
    private fun pasteFromClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        if (clipboard.hasPrimaryClip()) {
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                val pasteData = clip.getItemAt(0).text?.toString() ?: return
                val currentText = etPasteArea.text.toString()
                if (currentText.isNotEmpty()) {
                    etPasteArea.setText("$pasteData\n---\n$currentText")
                } else {
                    etPasteArea.setText(pasteData)
                }
                // Moves the cursor to the start, where the newly pasted text sits.
                etPasteArea.setSelection(0)
            }
        }
    }

    private fun localNormalize(raw: String): String {
        // process line-by-line, preserving newlines
        return raw.lines().joinToString("\n") { line ->
            normalizeLineForParser(line.trimEnd())
        }
    }



    /**
     * Build a review message comparing original vs normalized lines.
     * Only lines that were NOT accepted by the parser are previewed.
     */
    private fun buildReviewMessage(
        original: String,
        normalized: String,
        origTotal: Int,
        normTotal: Int,
        origSuccessful: List<String>
    ): String {
        val origLines = original.lines()
        val normLines = normalized.lines()

        val suggestions = StringBuilder()
        var shown = 0
        val maxShow = 5

        // Build quick lookup set of lines already included in successful lists
        val cleanedSuccess = origSuccessful.map { it.trim() }.toSet()

        // Count unmatched (not accepted by parser)
        val unmatchedCount = origLines.count {
            val t = it.trim()
            t.isNotEmpty() && t != "---" && !cleanedSuccess.contains(t)
        }

        // Show up to 5 unmatched suggestion examples
        for ((o, n) in origLines.zip(if (normLines.size == origLines.size) normLines else origLines)) {
            val ot = o.trim()
            val nt = n.trim()
            if (ot.isEmpty() || ot == "---") continue
            if (cleanedSuccess.contains(ot)) continue // skip lines that were accepted
            if (ot != nt) {
                suggestions.append("- \u1015\u102d\u102f\u1004\u103a\u1038\u1019\u103e\u1015\u102f\u1010\u103a: \n  \u1010\u1019\u100a\u103a -> \u1010\u1019\u100a\u103a\u1015\u102b\u104b \n  ")
                    .append(ot)
                    .append("\n  \u1010\u1014\u103a\u1015\u102f\u1036\u1038 -> \n  ")
                    .append(nt)
                    .append("\n")
                shown++
                if (shown >= maxShow) break
            }
        }

        val cheat =
            "\n\\n\\u1019\\u101f\\u1014\\u103a\\u1000\\u1014\\u103a\\u101e\\u1031\\u102c\\u1000\\u103a \\u1015\\u1031\\u1010\\u103d\\u1031\\u1037 \\u1025\\u101e\\u1031\\u102c\\u1004\\u103a\\u1038\\u1015\\u103c\\u103e\\u1030\\u1010\\u1030\\u1038\\n- 12.34.56=5000\\n- 12.34.56=5000 R1000\\n- 01 7500 x2 (\\u1016\\u103c\\u1031\\u102c\\u1004\\u103a\\u1038 \\u1000\\u103c\\u102c\\u1038 x / \\u00d7 / \\u1021\\u1006\\u1031\\u102c)\\n- 90R5000 \\u1016\\u103c\\u1031\\u102c\\u1004\\u103a\\u1038 90 = R5000\\n- 2749 \\u1001\\u103d\\u1031\\u102c\\u1004\\u103a\\u1038 \\u1001\\u1031\\u102c\\u1000\\u103a + \\u1010\\u1005\\u103a\\u1019\\u103b\\u102c\\u1038: \\\"2749 \\u1001\\u103d\\u1031\\u102c\\u1004\\u103a 3000\\\" / \\\"2749 \\u1001\\u1031\\u102c 3000\\\"\\n- 12,34,56=5000 (comma \\u101b\\u1019\\u103e\\u1031\\u102c\\u1004\\u103a \\u1005\\u102c\\u1015\\u103a\\u1000\\u103c\\u102c\\u1038)\\n".trim()

        return (
                "\nOriginal Total: $origTotal" +
                        "\nNormalized Total: $normTotal" +
                        "\n\\n" +
                        // Unmatched count block
                        "\\u1019\\u1019\\u103e\\u102f\\u1036\\u1038\\u1015\\u103c\\u1031\\u102c\\u1000\\u103a \\u101c\\u102d\\u102f\\u1036\\u1037\\u1019\\u103b\\u102c\\u1038: $unmatchedCount \\u1000\\u103d\\u1014\\u103a" +
                        "\\n\\n" +
                        // Corrections block
                        "\\u1021\\u1000\\u103a\\u1001\\u103b\\u1014\\u103a\\u1038\\u1015\\u1004\\u103a\\u1038 \\u1015\\u103c\\u100a\\u103a\\u1001\\u103b\\u102c\\u1038\\u1019\\u103e\\u102f\\u1015\\u103c\\u1031\\u102c\\u1000\\u103a (\\u1010\\u1019\\u100a\\u103a -> \\u1010\\u1019\\u100a\\u103a\\u1015\\u102b\\u104b):\\n" +
                        (if (shown > 0) suggestions.toString() else "- \u1015\u1019\u103a\u1010\u103a\u1015\u103a\u101e\u103e\u1004\u103a\u1038 \u1015\u103c\u100a\u103a\u1000\u103c\u102c\u1038\u1019\u103e\u102f\u1036\u1038\u101c\u102e\u1000\u103a\u101e\u1004\u103a\u1038 \u1019\u103b\u102c\u1038") +
                        "\n\\n" +
                        // Cheat block
                        cheat + "\n"
                ).trim()
    }


    /**
     * Runs on the debounce timer. It recomputes totals and replaces the editor's text with a
     * colored copy of the same characters.
     */
    private fun validateAndHighlightText() {
        val fullText = etPasteArea.text.toString()

        // --- 1. Calculate Totals (Delegates to CopyLogic) ---
        val textBlocks = fullText.split("\n---\n")
        // split always returns at least one element, so empty text gives a single empty block and
        // a "Last" total from parsing "".
        val lastBlockText = textBlocks.firstOrNull() ?: ""

        val lastResult = CopyLogic.parse(lastBlockText)
        val lastTotal = lastResult.total
        tvLastTotal.text = "Last: $lastTotal"

        // Every block is parsed on its own, the first one included again, and the accepted source
        // lines of all blocks are pooled for the coloring below.
        var grandTotal = 0
        val allSuccessfulLines = mutableSetOf<String>()

        textBlocks.forEach { block ->
            val blockResult = CopyLogic.parse(block)
            grandTotal += blockResult.total
            allSuccessfulLines.addAll(blockResult.successfulLines)
        }
        tvGrandTotal.text = "Total: $grandTotal"

        // --- 2. UI Highlighting Logic (Visual Feedback Only) ---
        val spannable = SpannableString(fullText)
        // currentPos tracks each line's start offset in fullText; adding 1 accounts for the '\n'
        // that split removed. With "12 500\nfoo", the spans cover 0..6 and 7..10.
        val lines = fullText.split('\n')
        var currentPos = 0

        for (line in lines) {
            val trimmedLine = line.trim()
            // Blank lines and separator lines stay uncolored but still advance the offset.
            if (trimmedLine.isNotEmpty() && trimmedLine != "---") {

                // Simple check: is this line in the list of CopyLogic successful lines?
                val normalizedInput = normalizeLine(trimmedLine)
                // Both sides have whitespace runs collapsed, so "12   500" matches an accepted "12
                // 500". A line is marked green if it matches an accepted line from any block.
                val isSuccessful = allSuccessfulLines.any { normalizeLine(it) == normalizedInput }

                val color = if (isSuccessful) R.color.primary_green else R.color.text_red
                // The span covers the untrimmed line, leading and trailing spaces included.
                spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, color)), currentPos, currentPos + line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            currentPos += line.length + 1
        }

        // Update EditText without triggering the loop
        etPasteArea.removeTextChangedListener(textWatcher)
        // setText moves the cursor, so its old end offset is saved and restored; the spannable has
        // the same length as the text, so the offset stays in range.
        val selection = etPasteArea.selectionEnd
        etPasteArea.setText(spannable)
        etPasteArea.setSelection(selection)
        etPasteArea.addTextChangedListener(textWatcher)
    }

    /**
     * Collapses every whitespace run to one space and trims, so lines compare equal regardless of
     * spacing.
     */
    private fun normalizeLine(line: String): String {
        return line.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Sends the editor text to proceedSubmit exactly as typed, with no normalization.
     */
    private fun submitEntriesWithReview() {
        val original = etPasteArea.text.toString()

        // Parse the raw text directly.
        proceedSubmit(original)
    }

    /**
     * Parses the whole editor text in one CopyLogic call rather than block by block, so the "---"
     * lines reach the parser as ordinary lines.
     */
    private fun proceedSubmit(text: String) {
        // Debug: Log the actual text being parsed
        android.util.Log.d("PasteDebug", "==================")
        android.util.Log.d("PasteDebug", "Full text being parsed:")
        android.util.Log.d("PasteDebug", text)
        android.util.Log.d("PasteDebug", "==================")

        val parseResult = CopyLogic.parse(text)

        // Nothing accepted: the user is told, and the activity stays open with the text intact.
        if (parseResult.successfulItems.isEmpty()) {
            Toast.makeText(this, "No valid entries to submit.", Toast.LENGTH_SHORT).show()
            return
        }

        android.util.Log.d("PasteDebug", "Parsed ${parseResult.successfulItems.size} items")
        parseResult.successfulItems.take(5).forEach {
            android.util.Log.d("PasteDebug", "  ${it.number} = ${it.amount} (from: ${it.originalText})")
        }
        if (parseResult.successfulItems.size > 5) {
            android.util.Log.d("PasteDebug", "  ... and ${parseResult.successfulItems.size - 5} more")
        }

        // 1. Create blocks (Group by Original Text)
        val submissionBlocks = parseResult.successfulItems.groupBy { it.originalText }.map { (raw, items) ->
            val entries = items.map { CommissionStore.SubmissionEntry(it.number, it.amount) }
            CommissionStore.SubmissionBlock(raw, entries.sumOf { it.amount }, entries)
        }

        // 2. Collect all valid items for filtering
        val allValidItemsBeforeClose = submissionBlocks.flatMap { b ->
            b.entries.map { CloseNumberStore.Entry(it.number, it.amount) }
        }

        // 3. Apply close filtering
        CloseNumberStore.resolveEntries(this, allValidItemsBeforeClose) { allowedEntries ->
            TopCloseNumberStore.resolveEntries(
                this,
                allowedEntries.map { TopCloseNumberStore.Entry(it.number, it.amount) }
            ) { resolvedEntries ->
                if (resolvedEntries.isNotEmpty()) {
                    // A mutable copy, so each resolved entry is consumed by at most one block
                    // entry.
                    val remaining = resolvedEntries.toMutableList()
                    val finalBlocks = submissionBlocks.mapNotNull { block ->
                        val currentBlockEntries = mutableListOf<CommissionStore.SubmissionEntry>()
                        for (entry in block.entries) {
                            // Matching is by number only and takes the first remaining entry; the
                            // amount comes from the resolved entry, so a changed amount is carried
                            // through. If blocks hold 12=5000 and then 12=3000 but only 12=4000
                            // survives, the first block gets 4000 and the second loses its 12.
                            val allowedIndex = remaining.indexOfFirst { it.number == entry.number }
                            if (allowedIndex >= 0) {
                                currentBlockEntries.add(
                                    CommissionStore.SubmissionEntry(
                                        number = entry.number,
                                        amount = remaining[allowedIndex].amount
                                    )
                                )
                                remaining.removeAt(allowedIndex)
                            }
                        }

                        // Blocks with no surviving entries are dropped, and each kept block's
                        // total is recomputed from the resolved amounts.
                        if (currentBlockEntries.isNotEmpty()) {
                            CommissionStore.SubmissionBlock(
                                rawText = block.rawText,
                                totalAmount = currentBlockEntries.sumOf { it.amount },
                                entries = currentBlockEntries
                            )
                        } else null
                    }

                    // Step 4: Save submission
                    if (finalBlocks.isNotEmpty()) {
                        // The submission is stored under the date and sales-time ID currently
                        // selected in SellerPrefs.
                        val dateStorage = SellerPrefs.getSelectedDate(this)
                        val salesTimeId = SellerPrefs.getCurrentSalesTimeId(this)
                        // The assertion holds because onCreate finishes the activity whenever the
                        // extra is missing.
                        CommissionStore.addSubmission(commissionId!!, finalBlocks, dateStorage, salesTimeId)
                        Toast.makeText(this, "\u1005\u102c\u101b\u1004\u103a\u1038\u1010\u1004\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
                        // The activity closes only after a successful save; both empty-result
                        // branches keep it open.
                        finish()
                    } else {
                        Toast.makeText(this, "No entries left after filtering.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, "No entries left to submit after filtering.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
