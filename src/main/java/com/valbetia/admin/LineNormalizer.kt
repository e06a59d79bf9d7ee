package com.valbetia.admin

/** Myanmar digits (U+1040 to U+1049) become ASCII digits and runs of white space become one space. */
fun normalizeLineForParser(line: String): String =
    line.map { if (it in '\u1040'..'\u1049') '0' + (it - '\u1040') else it }
        .joinToString("")
        .replace(Regex("\\s+"), " ")
