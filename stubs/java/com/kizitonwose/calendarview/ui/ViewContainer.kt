// Stand-in for kizitonwose CalendarView 1.x (com.github.kizitonwose:CalendarView), which no
// registry here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt).
package com.kizitonwose.calendarview.ui

import android.view.View

/** Holds one day cell's view; subclass it to keep the views that bind() fills. */
open class ViewContainer(val view: View)
