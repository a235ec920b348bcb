package com.ralbelor.fragment

import com.ralbelor.db.model.Task

/**
 * The tasks of one day in the calendar's four sections.
 */
data class TaskLists(val dueToday: List<Task>, val pastDue: List<Task>, val noDueDate: List<Task>, val done: List<Task>) {

    /**
     * True when the day has any task in any section; the calendar then marks the day.
     */
    fun isNotEmpty(): Boolean {
        return dueToday.isNotEmpty() || pastDue.isNotEmpty() || noDueDate.isNotEmpty() || done.isNotEmpty()
    }
}
