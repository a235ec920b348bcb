package com.ralbelor.fragment

/**
 * How many days the calendar shows at once: one day, one week or a whole month.
 */
enum class CalendarMode {
    DAY, WEEK, MONTH
}
