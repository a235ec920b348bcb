// Stand-in for kizitonwose CalendarView 1.x (com.github.kizitonwose:CalendarView), which no
// registry here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt).
package com.kizitonwose.calendarview.model

import java.time.LocalDate

/** One day cell: its date and which month of the page it belongs to. */
data class CalendarDay(val date: LocalDate, val owner: DayOwner)
