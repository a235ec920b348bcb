// Stand-in for kizitonwose CalendarView 1.x (com.github.kizitonwose:CalendarView), which no
// registry here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt).
package com.kizitonwose.calendarview.model

/**
 * Which month a day cell belongs to. Days of the calendar's own range are THIS_MONTH; in-dates
 * before a month (or before the range) are PREVIOUS_MONTH and out-dates after it NEXT_MONTH.
 */
enum class DayOwner { PREVIOUS_MONTH, THIS_MONTH, NEXT_MONTH }
