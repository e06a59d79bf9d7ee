/*
 * Unit tests of the line parser without Android. They cover each line form, how reverse amounts
 * and counts change amounts, and which lines give nothing.
 */
package com.valbetia.admin.parser

import org.junit.Assert.assertEquals
import org.junit.Test

class CopyLogicTest {

    private fun items(text: String) = CopyLogic.parse(text).successfulItems.map { it.number to it.amount }

    @Test
    fun numbersJoinedByDotOrCommaEachGetTheAmount() {
        // The padded line still parses because every line is trimmed first, and all three items
        // keep the trimmed text as originalText.
        val result = CopyLogic.parse("  12.34.56=5000  ")
        assertEquals(listOf("12" to 5000, "34" to 5000, "56" to 5000), items("12.34.56=5000"))
        // The total is the three items at 5000 each.
        assertEquals(15000, result.total)
        assertEquals(listOf("12.34.56=5000"), result.successfulItems.map { it.originalText }.distinct())
        assertEquals(items("12.34.56=5000"), items("12,34,56=5000"))
        assertEquals(listOf("12" to 5000), items("12=5000"))
    }

    @Test
    fun reversesGetTheAmountAfterRExceptDoubles() {
        assertEquals(
            listOf("12" to 5000, "34" to 5000, "44" to 5000, "21" to 1000, "43" to 1000),
            items("12.34.44=5000 R1000")
        )
        assertEquals(listOf("90" to 5000, "09" to 5000), items("90R5000"))
        assertEquals(listOf("44" to 5000), items("44R5000"))
    }

    @Test
    fun amountIsMultipliedByTheCount() {
        assertEquals(listOf("01" to 15000), items("01 7500 x2"))
        assertEquals(listOf("01" to 7500), items("01 7500"))
    }

    @Test
    fun linesOfNoFormGiveNothing() {
        // "123" has three digits, "ab" has no digits, "12" alone and "1a 500" fit no form, and
        // "---" and the blank line give nothing. Only " 12=100 " counts, and it is recorded
        // trimmed.
        val result = CopyLogic.parse("123=5000\nab=100\n12\n---\n\n 12=100 \n1a 500")
        assertEquals(listOf("12" to 100), result.successfulItems.map { it.number to it.amount })
        assertEquals(listOf("12=100"), result.successfulLines)
        assertEquals(100, result.total)
    }
}
