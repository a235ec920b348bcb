// Stand-in for kizitonwose CalendarView 1.x (com.github.kizitonwose:CalendarView), which no
// registry here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt).
package com.kizitonwose.calendarview.model

/** CONTINUOUS scrolls freely; PAGED snaps one page (a month, or maxRowCount weeks) at a time. */
enum class ScrollMode { CONTINUOUS, PAGED }
