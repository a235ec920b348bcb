// Stand-in for kizitonwose CalendarView 1.x (com.github.kizitonwose:CalendarView), which no
// registry here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt).
package com.kizitonwose.calendarview.model

/**
 * Whether a month's first row is filled back to the first day of the week with days of the
 * month before: in every month, only in the first month of the calendar, or never.
 */
enum class InDateStyle { ALL_MONTHS, FIRST_MONTH, NONE }
