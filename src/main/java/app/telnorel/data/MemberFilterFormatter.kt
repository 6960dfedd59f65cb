package app.telnorel.data

// Joins the filters of one column, prefixing each with the column name unless it is already a parenthesized group
val MemberFilterFormatter = { element: Pair<String, List<String>> ->
    element.second.joinToString(",") { "${element.first}${if (it.startsWith("(") && it.endsWith(")")) "" else "."}$it" }
}
