// Stand-in for kizitonwose CalendarView 1.x (com.github.kizitonwose:CalendarView), which no
// registry here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt).
package com.kizitonwose.calendarview.model

/**
 * How a month's last row is filled with days of the month after: to the end of that row, to the
 * end of the page's grid of maxRowCount rows, or not at all.
 */
enum class OutDateStyle { END_OF_ROW, END_OF_GRID, NONE }
