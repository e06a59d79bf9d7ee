/*
 * Keeps the submissions of one app process in a shared list. Each submission holds the blocks of
 * one paste, and a block pairs a source line with its total and entries.
 */
package com.valbetia.admin.store

/** The submissions of this run of the app, kept in memory, newest last. */
object CommissionStore {

    data class SubmissionEntry(val number: String, val amount: Int)

    data class SubmissionBlock(val rawText: String, val totalAmount: Int, val entries: List<SubmissionEntry>)

    data class Submission(
        val commissionId: String,
        val blocks: List<SubmissionBlock>,
        val date: String,
        val salesTimeId: String
    )

    /**
     * Public and mutable, so tests clear it directly before each run.
     */
    val submissions = mutableListOf<Submission>()

    fun addSubmission(commissionId: String, blocks: List<SubmissionBlock>, date: String, salesTimeId: String) {
        submissions += Submission(commissionId, blocks, date, salesTimeId)
    }
}
