/*
 * Holds a table as optional header labels and optional rows of string cells.
 */
package com.ralbelor.api.models

data class TableData(val header: List<String>?,
                     val rows: List<List<String>>?) {
}
