// Stand-in for kizitonwose CalendarView 1.x (com.github.kizitonwose:CalendarView), which no
// registry here serves. Written from the app's calls only (fragment/NewCalendarFragment.kt).
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.model.InDateStyle
import com.kizitonwose.calendarview.model.OutDateStyle
import com.kizitonwose.calendarview.model.ScrollMode
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import com.kizitonwose.calendarview.utils.yearMonth
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/**
 * A RecyclerView of calendar pages. Each page is a grid of week rows, seven day cells a row, and
 * each cell is the layout named by the XML attribute `cv_dayViewResource`, handed to [dayBinder].
 *
 * With boundaries every month gets its own pages (a month of more than maxRowCount rows is split
 * over several); without them the weeks of the whole range run on continuously and are cut into
 * pages of maxRowCount rows, so maxRowCount = 1 shows one week a page. Pages scroll horizontally,
 * or vertically when `cv_orientation` is "vertical". A cell is square unless the day layout sets
 * a fixed height.
 */
class CalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    var dayBinder: DayBinder<*>? = null
        set(value) {
            field = value
            adapter?.notifyDataSetChanged()
        }

    private val snapHelper = PagerSnapHelper()

    var scrollMode: ScrollMode = ScrollMode.CONTINUOUS
        set(value) {
            field = value
            snapHelper.attachToRecyclerView(if (value == ScrollMode.PAGED) this else null)
        }

    private var dayViewResource = 0
    private var startMonth: YearMonth? = null
    private var endMonth: YearMonth? = null
    private var firstDayOfWeek = DayOfWeek.SUNDAY
    private var inDateStyle = InDateStyle.ALL_MONTHS
    private var outDateStyle = OutDateStyle.END_OF_ROW
    private var maxRowCount = 6
    private var hasBoundaries = true

    /** Pages, each a list of week rows; a row holds at most seven days. */
    private var pages: List<List<List<CalendarDay>>> = emptyList()

    init {
        var vertical = false
        if (attrs != null) {
            for (i in 0 until attrs.attributeCount) {
                when (attrs.getAttributeName(i)) {
                    "cv_dayViewResource" -> dayViewResource = attrs.getAttributeResourceValue(i, 0)
                    "cv_orientation" -> vertical = attrs.getAttributeValue(i) in setOf("vertical", "1")
                }
            }
        }
        layoutManager = LinearLayoutManager(context, if (vertical) VERTICAL else HORIZONTAL, false)
        adapter = PageAdapter()
    }

    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        this.startMonth = startMonth
        this.endMonth = endMonth
        this.firstDayOfWeek = firstDayOfWeek
        rebuild()
    }

    fun updateMonthConfiguration(
        inDateStyle: InDateStyle = this.inDateStyle,
        outDateStyle: OutDateStyle = this.outDateStyle,
        maxRowCount: Int = this.maxRowCount,
        hasBoundaries: Boolean = this.hasBoundaries
    ) {
        require(maxRowCount in 1..6) { "maxRowCount must be between 1 and 6" }
        this.inDateStyle = inDateStyle
        this.outDateStyle = outDateStyle
        this.maxRowCount = maxRowCount
        this.hasBoundaries = hasBoundaries
        rebuild()
    }

    /** Scrolls to the first page showing days of [month]; does nothing if it is out of range. */
    fun scrollToMonth(month: YearMonth) {
        scrollToPage(pages.indexOfFirst { page ->
            page.any { row -> row.any { it.owner == DayOwner.THIS_MONTH && it.date.yearMonth == month } }
        })
    }

    /** Scrolls to the page holding [date] as a day of [owner]; does nothing if there is none. */
    fun scrollToDate(date: LocalDate, owner: DayOwner = DayOwner.THIS_MONTH) {
        val day = CalendarDay(date, owner)
        scrollToPage(pages.indexOfFirst { page -> page.any { row -> day in row } })
    }

    /** Binds every visible day again. */
    fun notifyCalendarChanged() {
        adapter?.notifyDataSetChanged()
    }

    /** Binds the cell of [date] as a day of [owner] again, wherever it is shown. */
    fun notifyDateChanged(date: LocalDate, owner: DayOwner = DayOwner.THIS_MONTH) {
        val day = CalendarDay(date, owner)
        pages.forEachIndexed { index, page ->
            if (page.any { row -> day in row }) adapter?.notifyItemChanged(index, day)
        }
    }

    private fun scrollToPage(index: Int) {
        if (index < 0) return
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, 0)
    }

    private fun rebuild() {
        pages = makePages()
        adapter?.notifyDataSetChanged()
    }

    private fun makePages(): List<List<List<CalendarDay>>> {
        val start = startMonth ?: return emptyList()
        val end = endMonth ?: return emptyList()
        if (end.isBefore(start)) return emptyList()
        if (!hasBoundaries) {
            return makeRows(start.atDay(1), end.atEndOfMonth(), inDateStyle != InDateStyle.NONE)
                .chunked(maxRowCount)
        }
        val result = ArrayList<List<List<CalendarDay>>>()
        var month: YearMonth = start
        while (!month.isAfter(end)) {
            val inDates = inDateStyle == InDateStyle.ALL_MONTHS ||
                (inDateStyle == InDateStyle.FIRST_MONTH && month == start)
            result.addAll(makeRows(month.atDay(1), month.atEndOfMonth(), inDates).chunked(maxRowCount))
            month = month.plusMonths(1)
        }
        return result
    }

    /** Week rows from [first] to [last], with in-dates and out-dates as configured. */
    private fun makeRows(first: LocalDate, last: LocalDate, inDates: Boolean): List<List<CalendarDay>> {
        val days = ArrayList<CalendarDay>()
        if (inDates) {
            val lead = (first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7
            for (i in lead downTo 1) days.add(CalendarDay(first.minusDays(i.toLong()), DayOwner.PREVIOUS_MONTH))
        }
        var date = first
        while (!date.isAfter(last)) {
            days.add(CalendarDay(date, DayOwner.THIS_MONTH))
            date = date.plusDays(1)
        }
        val rows = days.chunked(7).map { it.toMutableList() }.toMutableList()
        if (outDateStyle != OutDateStyle.NONE) {
            var next = last.plusDays(1)
            val lastRow = rows.last()
            while (lastRow.size < 7) {
                lastRow.add(CalendarDay(next, DayOwner.NEXT_MONTH))
                next = next.plusDays(1)
            }
            while (outDateStyle == OutDateStyle.END_OF_GRID && rows.size % maxRowCount != 0) {
                rows.add(MutableList(7) { CalendarDay(next.plusDays(it.toLong()), DayOwner.NEXT_MONTH) })
                next = next.plusDays(7)
            }
        }
        return rows
    }

    /** One day cell: holds the inflated day view and its container. Square unless told a height. */
    private inner class DayCell : FrameLayout(context) {
        var day: CalendarDay? = null
        private var container: ViewContainer? = null

        fun bind(binder: DayBinder<ViewContainer>, day: CalendarDay?) {
            this.day = day
            if (day == null) {
                visibility = INVISIBLE
                return
            }
            visibility = VISIBLE
            val container = container ?: run {
                check(dayViewResource != 0) { "CalendarView needs the cv_dayViewResource attribute" }
                val view = LayoutInflater.from(context).inflate(dayViewResource, this, false)
                addView(view)
                binder.create(view).also { container = it }
            }
            binder.bind(container, day)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val child = if (childCount > 0) getChildAt(0) else null
            if (child != null && child.layoutParams.height > 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            } else {
                val size = MeasureSpec.getSize(widthMeasureSpec)
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY))
            }
        }
    }

    private inner class PageHolder(private val page: LinearLayout) : ViewHolder(page) {
        private var binder: DayBinder<*>? = null

        fun bind(rows: List<List<CalendarDay>>, changed: List<Any>) {
            @Suppress("UNCHECKED_CAST")
            val binder = dayBinder as DayBinder<ViewContainer>?
            // Payloads name the days to bind again; anything new binds every day.
            var all = changed.isEmpty()
            if (binder !== this.binder) {
                page.removeAllViews()
                this.binder = binder
                all = true
            }
            if (binder == null) return
            while (page.childCount < rows.size) {
                page.addView(newRow())
                all = true
            }
            for (i in 0 until page.childCount) {
                val row = page.getChildAt(i) as LinearLayout
                row.visibility = if (i < rows.size) VISIBLE else GONE
                if (i >= rows.size) continue
                for (j in 0 until 7) {
                    val cell = row.getChildAt(j) as DayCell
                    val day = rows[i].getOrNull(j)
                    if (all || (day != null && day in changed)) cell.bind(binder, day)
                }
            }
        }

        private fun newRow(): LinearLayout {
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            repeat(7) {
                row.addView(DayCell(), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            return row
        }
    }

    private inner class PageAdapter : Adapter<PageHolder>() {
        override fun getItemCount(): Int = pages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val page = LinearLayout(context)
            page.orientation = LinearLayout.VERTICAL
            page.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return PageHolder(page)
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            holder.bind(pages[position], emptyList())
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int, payloads: MutableList<Any>) {
            holder.bind(pages[position], payloads)
        }
    }
}
