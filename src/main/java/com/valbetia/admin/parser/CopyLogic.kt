/*
 * Turns pasted text into bet items. parse trims each line and tries three whole-line patterns. It
 * keeps only lines that yield at least one item and sums every item's amount into the total. Each
 * item keeps its trimmed source line as originalText, and successfulLines lists those lines once
 * each, in input order.
 */
package com.valbetia.admin.parser

/**
 * Reads pasted betting lines. Each trimmed line is one of these forms, or gives nothing:
 * "12.34.56=5000" (also "," between numbers), "12.34.56=5000 R1000" (the reverses get the R amount),
 * "90R5000" (the number and its reverse) and "01 7500 x2" (amount times the count).
 */
object CopyLogic {

    data class Item(val number: String, val amount: Int, val originalText: String)

    data class Result(val successfulItems: List<Item>, val successfulLines: List<String>, val total: Int)

    /**
     * Every number is exactly two digits, and the R part may follow the amount with or without one
     * space, so "12.34=500R100" and "12.34=500 R100" both match.
     */
    private val equalsForm = Regex("""(\d{2}(?:[.,]\d{2})*)=(\d+)(?: ?R(\d+))?""")
    private val reverseForm = Regex("""(\d{2})R(\d+)""")
    private val timesForm = Regex("""(\d{2}) (\d+)(?: x(\d+))?""")

    fun parse(text: String): Result {
        val items = mutableListOf<Item>()
        val lines = mutableListOf<String>()
        for (line in text.lines().map { it.trim() }) {
            val lineItems = parseLine(line)
            if (lineItems.isNotEmpty()) {
                items += lineItems
                lines += line
            }
        }
        return Result(items, lines, items.sumOf { it.amount })
    }

    private fun parseLine(line: String): List<Item> {
        equalsForm.matchEntire(line)?.destructured?.let { (numbers, amount, reverseAmount) ->
            val list = numbers.split('.', ',')
            val reverseItems =
                if (reverseAmount.isEmpty()) emptyList() else reverses(list).map { Item(it, reverseAmount.toInt(), line) }
            return list.map { Item(it, amount.toInt(), line) } + reverseItems
        }
        reverseForm.matchEntire(line)?.destructured?.let { (number, amount) ->
            return (listOf(number) + reverses(listOf(number))).map { Item(it, amount.toInt(), line) }
        }
        timesForm.matchEntire(line)?.destructured?.let { (number, amount, count) ->
            return listOf(Item(number, amount.toInt() * count.ifEmpty { "1" }.toInt(), line))
        }
        return emptyList()
    }

    /** A number of two same digits ("44") has no reverse. */
    private fun reverses(numbers: List<String>) = numbers.filter { it[0] != it[1] }.map { it.reversed() }
}
