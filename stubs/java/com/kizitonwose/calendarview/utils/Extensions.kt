// Stand-in for kizitonwose CalendarView 1.x (com.github.kizitonwose:CalendarView), which no
// registry here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt).
package com.kizitonwose.calendarview.utils

import java.time.LocalDate
import java.time.YearMonth

val YearMonth.next: YearMonth
    get() = plusMonths(1)

val YearMonth.previous: YearMonth
    get() = minusMonths(1)

val LocalDate.yearMonth: YearMonth
    get() = YearMonth.of(year, month)
