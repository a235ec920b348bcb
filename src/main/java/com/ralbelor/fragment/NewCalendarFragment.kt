/*
 * Drives a calendar screen that shows a week, a month or a single day, with a tab that switches
 * the list under it between events and tasks. onViewCreated wires every control. Date taps,
 * arrows, the today button and tab switches all funnel into selectDate, which either starts a
 * background load for the visible month or redraws the list from the month cache. Load results
 * come back through callbacks that drop answers for a month the user has already left. They then
 * fill eventMap or taskMap, which the day binder reads to draw dots. Broadcasts, a returning edit
 * screen and a confirmed task completion trigger fresh loads.
 */
package com.ralbelor.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ralbelor.ClickApplication
import com.ralbelor.R
import com.ralbelor.activity.EditEventActivity
import com.ralbelor.activity.QuestionnairesActivity
import com.ralbelor.adapter.CalendarAdapter
import com.ralbelor.adapter.NO_TASK_ITEM
import com.ralbelor.adapter.TASK_HEADER
import com.ralbelor.adapter.TASK_ITEM
import com.ralbelor.adapter.TaskAdapter
import com.ralbelor.adapter.TaskItem
import com.ralbelor.app.UserInfo
import com.ralbelor.db.model.Event
import com.ralbelor.db.model.ProcedureModel
import com.ralbelor.extension.setShapeBackgroundColor
import com.ralbelor.helper.QuestionnaireHelper
import com.ralbelor.helper.TrackingHelper
import com.ralbelor.net.ApiTask
import com.ralbelor.sync.SyncHelper
import com.ralbelor.sync.helper.EventSyncHelper
import com.ralbelor.sync.helper.TaskSyncHelper
import com.ralbelor.util.ContextUtil
import com.ralbelor.util.DateUtil
import com.ralbelor.util.ResourceUtil
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.kizitonwose.calendarview.CalendarView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.model.InDateStyle
import com.kizitonwose.calendarview.model.ScrollMode
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import com.kizitonwose.calendarview.utils.next
import com.kizitonwose.calendarview.utils.previous
import com.kizitonwose.calendarview.utils.yearMonth

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

import java.util.Calendar
import java.util.Date

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectedListener

/**
 * Keeps the selected date, the visible month and one month of cached events and tasks, plus the
 * running background jobs. onDestroyView cancels those jobs so no callback reaches the view after
 * it is gone.
 */
class NewCalendarFragment : BaseFragment() {

    /**
     * Month of selectedDate, reassigned by selectDate. Load callbacks compare against it, and the
     * month arrows and today button scroll to it.
     */
    lateinit var currentMonth: YearMonth
    private lateinit var firstMonth: YearMonth
    private lateinit var lastMonth: YearMonth

    /**
     * Captured once when the fragment is constructed, so the highlight stays on that day for the
     * fragment's lifetime, while the today button reads the clock again.
     */
    val today = LocalDate.now()
    private val firstDayOfWeek = DayOfWeek.MONDAY
    lateinit var selectedDate: LocalDate

    /**
     * Starts as WEEK to match segment 1, which is selected in onViewCreated. Prev/next and the
     * today button branch on it.
     */
    private var calendarMode:CalendarMode = CalendarMode.WEEK
    /**
     * Month, then a "dd-MM-yyyy" day key, then that day's events. showEvents clears it first, so
     * it holds at most the one month last loaded. The binder and showEventsForSelectedDate must
     * format keys with the same pattern or lookups miss.
     */
    val eventMap = HashMap<YearMonth, Map<String, List<Event>>>()
    /**
     * Same shape as eventMap but holds TaskLists per day. showTasks likewise keeps only the last
     * loaded month.
     */
    val taskMap = HashMap<YearMonth, Map<String, TaskLists>>()
    /**
     * Kept so a new load or onDestroyView can cancel the previous job before its callback runs.
     */
    private var loadEventTask: LoadEventTask? = null
    private var loadTaskTask: LoadTaskTask? = null
    var markDoneTask: MarkDoneTask? = null

    companion object{
        /**
         * Request code for EditEventActivity. onActivityResult reloads events only for this code
         * with RESULT_OK.
         */
        val REQUEST_CODE_EVENT = 99
    }

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_calendar, container, false)
        return  view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setOnClickListener {

        }

        val fab = requireView().findViewById<ImageView>(R.id.btnCreate)
        fab.setShapeBackgroundColor(ResourceUtil.getPrimaryColor())

        // The create button opens the context menu that onCreateContextMenu fills and that
        // registerForContextMenu at the end of onViewCreated enables.
        requireView().findViewById<ImageView>(R.id.btnCreate).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.btnCreate).showContextMenu()
        }

        // Pull-to-refresh reloads the visible month. showEvents and showTasks turn the spinner off
        // when the data arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayoutEvent).setOnRefreshListener {
            loadEvents()
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayoutTask).setOnRefreshListener {
            loadTasks()
        }

        requireView().findViewById<TextView>(R.id.tvToday).setTextColor(ResourceUtil.getPrimaryColor())
        // Moves the selection to today, then scrolls. selectDate has already set currentMonth, so
        // month mode lands on the month of today.
        requireView().findViewById<TextView>(R.id.tvToday).setOnClickListener {
            selectDate(LocalDate.now())
            if(calendarMode == CalendarMode.MONTH){
                requireView().findViewById<CalendarView>(R.id.calendarView).scrollToMonth(currentMonth)
            }else{
                requireView().findViewById<CalendarView>(R.id.calendarView).scrollToDate(selectedDate)
            }
        }
        // Day mode steps one day without scrolling because the calendar is hidden there. Week mode
        // steps seven days and scrolls to the new date.
        requireView().findViewById<ImageView>(R.id.imgPrev).setOnClickListener {
            when(calendarMode){
                CalendarMode.DAY -> {
                    val date = selectedDate.minusDays(1)
                    selectDate(date)
                }
                CalendarMode.WEEK -> {
                    val date = selectedDate.minusDays(7)
                    selectDate(date)
                    requireView().findViewById<CalendarView>(R.id.calendarView).scrollToDate(date)
                }
                CalendarMode.MONTH -> {
                    // Jumps to the first day of the previous month. selectDate updates
                    // currentMonth before scrollToMonth reads it, so the scroll targets the new
                    // month, not the old one.
                    val date = currentMonth.previous.atDay(1)
                    selectDate(date)
                    requireView().findViewById<CalendarView>(R.id.calendarView).scrollToMonth(currentMonth)
                }
            }
        }
        // Mirror of the previous-arrow handler, moving forward by one day, seven days or to the
        // first day of the next month.
        requireView().findViewById<ImageView>(R.id.imgNext).setOnClickListener {
            when(calendarMode){
                CalendarMode.DAY -> {
                    val date = selectedDate.plusDays(1)
                    selectDate(date)
                }
                CalendarMode.WEEK -> {
                    val date = selectedDate.plusDays(7)
                    selectDate(date)
                    requireView().findViewById<CalendarView>(R.id.calendarView).scrollToDate(date)
                }
                CalendarMode.MONTH -> {
                    val date = currentMonth.next.atDay(1)
                    selectDate(date)
                    requireView().findViewById<CalendarView>(R.id.calendarView).scrollToMonth(currentMonth)
                }
            }
        }
        // Renders each day cell. Because the binder reads selectedDate, eventMap and taskMap on
        // every bind, the notifyDateChanged and notifyCalendarChanged calls elsewhere are what
        // make selection and dot changes appear.
        requireView().findViewById<CalendarView>(R.id.calendarView).dayBinder = object :
            DayBinder<DayViewContainer> {
            override fun create(view: View): DayViewContainer {
                // Each cell container gets a click callback that routes the tapped date into
                // selectDate.
                return DayViewContainer(view){
                    selectDate(it)
                }
            }

            override fun bind(container: DayViewContainer, day: CalendarDay) {
                // Stored so the container's click handler knows which date it represents.
                container.day = day
                val textView = container.textView
                textView.text = day.date.dayOfMonth.toString()

                // Only days owned by the shown month get highlight and dots. In-dates and
                // out-dates fall to the else branch further down.
                if (day.owner == DayOwner.THIS_MONTH) {
                    when (day.date) {
                        // today is checked first, so today keeps its highlight even when another
                        // date is selected. Both highlights use the same colors.
                        today -> {
                            container.backgroundView.visibility = View.VISIBLE
                            //CustomColor
                            textView.setTextColor(ResourceUtil.getAccentColor())
                            container.backgroundView.setShapeBackgroundColor(
                                ResourceUtil.getPrimaryColor())
                        }
                        selectedDate -> {
                            container.backgroundView.visibility = View.VISIBLE
                            textView.setTextColor(ResourceUtil.getAccentColor())
                            container.backgroundView.setShapeBackgroundColor(ResourceUtil.getPrimaryColor())
                        }
                        else -> {
                            container.backgroundView.visibility = View.GONE
                            textView.setTextColor(ResourceUtil.getIncomingDateColor())
                        }
                    }
                    // Dots follow the active tab. The event dot is shown on the events tab and the
                    // task dot on the tasks tab, and the other one is always hidden.
                    if(isEventActive()){
                        if (eventMap.containsKey(day.date.yearMonth)) {
                            //CustomColor
                            val events = eventMap[day.date.yearMonth]
                            // Builds the same "dd-MM-yyyy" key that LoadEventTask uses for the
                            // map.
                            val dateString = day.date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
                            if (events != null && events[dateString]?.isNotEmpty() == true) {
                                container.dotView.visibility = View.VISIBLE
                                container.dotView.setShapeBackgroundColor(ResourceUtil.getEventDotColor())
                            } else {
                                container.dotView.visibility = View.GONE
                            }
                            container.dotViewTask.visibility = View.GONE
                        }else{
                            container.dotViewTask.visibility = View.GONE
                            container.dotView.visibility = View.GONE
                        }
                    }else{
                        // On the tasks tab a day gets a dot when its TaskLists reports non-empty.
                        // Months not in taskMap show no dots until loaded.
                        if (taskMap.containsKey(day.date.yearMonth)) {
                            //CustomColor
                            val dateString = day.date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
                            val tasks = taskMap[day.date.yearMonth]
                            if (tasks != null && tasks[dateString]?.isNotEmpty() == true) {
                                container.dotViewTask.visibility = View.VISIBLE
                            } else {
                                container.dotViewTask.visibility = View.GONE
                            }
                            container.dotView.visibility = View.GONE
                        }else{
                            container.dotViewTask.visibility = View.GONE
                            container.dotView.visibility = View.GONE
                        }
                    }
                } else {
                    // Leading and trailing days from neighbouring months are drawn dimmed with no
                    // markers, and DayViewContainer ignores clicks on them.
                    container.backgroundView.visibility = View.GONE
                    container.dotView.visibility = View.GONE
                    container.dotViewTask.visibility = View.GONE
                    textView.setTextColor(ResourceUtil.getInComingDateSelectedColor())
                }
            }
        }

        // Returns false from every callback, so the calendar keeps handling gestures. The listener
        // only rewrites the second ACTION_MOVE it sees into ACTION_CANCEL; firstScroll and
        // secondScroll are not reset afterwards.
        requireView().findViewById<CalendarView>(R.id.calendarView).addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {

            var firstScroll = true
            var secondScroll = false

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.actionMasked == MotionEvent.ACTION_MOVE) {
                    if(firstScroll){
                        firstScroll = false
                        secondScroll = true
                    }else {
                        if (secondScroll) {
                            secondScroll = false
                            e.action = MotionEvent.ACTION_CANCEL
                        }
                    }
                }
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }
        })

        // Paged scrolling makes each swipe settle on one row in week mode or one month in month
        // mode.
        requireView().findViewById<CalendarView>(R.id.calendarView).scrollMode = ScrollMode.PAGED
        requireView().findViewById<CalendarView>(R.id.calendarView).isNestedScrollingEnabled = false
        // These lateinit fields must be set before setup and setCalendarMode, which scroll to
        // selectedDate and currentMonth and trigger binds that read selectedDate. The scrollable
        // range spans 21 months, ten either side of the current one.
        currentMonth = YearMonth.now()
        firstMonth = currentMonth.minusMonths(10)
        lastMonth = currentMonth.plusMonths(10)
        selectedDate = LocalDate.now()

        requireView().findViewById<CalendarView>(R.id.calendarView).setup(firstMonth, lastMonth, firstDayOfWeek)
        setCalendarMode(CalendarMode.WEEK)

        // Segment 1 matches the WEEK mode just applied. Positions 0, 1 and 2 map to MONTH, WEEK
        // and DAY in the listener below.
        requireView().findViewById<SegmentedControl>(R.id.segmentedControl).setSelectedSegment(1)
        requireView().findViewById<SegmentedControl>(R.id.segmentedControl).addOnSegmentSelectListener(object : OnSegmentSelectedListener {
            override fun onSegmentSelected(
                newSegmentViewHolder: SegmentViewHolder,
                isSelected: Boolean,
                animated: Boolean
            ) {
                // The listener is also called for the segment being deselected, so only the newly
                // selected segment changes the mode.
                if(isSelected==false){
                    return
                }
                when(newSegmentViewHolder.sectionPosition){
                    0 -> setCalendarMode(CalendarMode.MONTH)
                    1 -> setCalendarMode(CalendarMode.WEEK)
                    2 -> setCalendarMode(CalendarMode.DAY)
                }
            }
        })

        // Tab 0 shows the events list and any other tab shows the tasks list. isEventActive reads
        // the same position.
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if(requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition==0){
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayoutEvent).visibility = View.VISIBLE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayoutTask).visibility = View.GONE
                }else{
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayoutEvent).visibility = View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayoutTask).visibility = View.VISIBLE
                }
                // Redraws every cell so the dots switch to the other data type. The forced
                // selectDate then loads or shows the matching list for the current date.
                requireView().findViewById<CalendarView>(R.id.calendarView).notifyCalendarChanged()
                selectDate(selectedDate, true)
            }

            override fun onTabReselected(tab: TabLayout.Tab) { }

            override fun onTabUnselected(tab: TabLayout.Tab) { }
        })

        requireView().findViewById<RecyclerView>(R.id.rcvEvents).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rcvTasks).layoutManager = LinearLayoutManager(activity)

        // Other parts of the app broadcast these actions to make the screen reload. They are
        // unregistered in onDestroyView with the same receiver instances.
        activity?.registerReceiver(eventsChangedReceiver, IntentFilter("events_changed"))
        activity?.registerReceiver(tasksChangedReceiver, IntentFilter("tasks_changed"))

        requireView().findViewById<TextView>(R.id.tvMonthTitle).text = selectedDate.format(DateTimeFormatter.ofPattern("MMM dd, yyyy")).capitalize()

        // Only events are loaded at start because tab 0 is the default. Tasks are first loaded
        // when selectDate runs on the tasks tab and finds no cache for the month.
        loadEvents()

        checkToStartSync()

        registerForContextMenu(requireView().findViewById<ImageView>(R.id.btnCreate))
    }

    override fun onResume() {
        super.onResume()
        TrackingHelper.trackScreen("Calendar", NewCalendarFragment::class.java)
    }

    /**
     * Editing an event from the list returns here. Any other request code or result code leaves
     * the cached month as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQUEST_CODE_EVENT && resultCode == Activity.RESULT_OK){
            loadEvents()
        }
    }

    /**
     * Cancelling the jobs and unregistering the receivers stops loads from completing after the
     * view is gone, where their callbacks would call requireView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelEventTask()
        cancelTaskTask()
        markDoneTask?.cancel(true)
        markDoneTask = null
        activity?.unregisterReceiver(eventsChangedReceiver)
        activity?.unregisterReceiver(tasksChangedReceiver)
    }

    /**
     * Item ids 0 and 1 are what onContextItemSelected checks. Id 0 creates an event and any other
     * id takes the task path.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle(getString(R.string.calendar_create_menu_title))
        menu.add(0, 0, 0, getString(R.string.new_event))
        menu.add(0, 1, 0, getString(R.string.new_task))
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 0) {
            // When a schedule procedure exists, its questionnaire opens directly. Otherwise the
            // questionnaire list opens with the hosting activity's extras copied over.
            val schedule: ProcedureModel? = ProcedureModel.getSchedule()
            if (schedule != null) {
                QuestionnaireHelper.openQuestionnaire(requireActivity(), schedule.procedureId.toLong())
            } else {
                val intent = Intent(requireActivity(), QuestionnairesActivity::class.java)
                intent.putExtras(requireActivity().intent)
                startActivity(intent)
            }
        } else {
            // Tasks are created through the user's task form. A null or empty form id does
            // nothing, yet the method still returns true.
            val userLoggedIn = UserInfo.getUserLoggedIn()
            userLoggedIn.taskFormId?.let {
                if (it.length > 0) {
                    QuestionnaireHelper.openQuestionnaire(requireActivity(), it.toLong())
                }
            }
        }
        return true
    }

    /**
     * Day mode hides the whole calendar and its header, leaving only the arrows and the list. The
     * other two modes reconfigure the same CalendarView instead of swapping views.
     */
    private fun setCalendarMode(mode: CalendarMode) {
        calendarMode = mode
        when(mode){
            CalendarMode.DAY -> {
                requireView().findViewById<View>(R.id.calendarHeader).visibility = View.GONE
                requireView().findViewById<CalendarView>(R.id.calendarView).visibility = View.GONE
            }
            CalendarMode.WEEK -> {
                requireView().findViewById<View>(R.id.calendarHeader).visibility = View.VISIBLE
                requireView().findViewById<CalendarView>(R.id.calendarView).visibility = View.VISIBLE
                // One row with no month boundaries turns the calendar into a continuous strip of
                // weeks. Scrolling to selectedDate keeps the selected week in view.
                requireView().findViewById<CalendarView>(R.id.calendarView).updateMonthConfiguration(
                    inDateStyle = InDateStyle.ALL_MONTHS,
                    maxRowCount = 1,
                    hasBoundaries = false
                )
                requireView().findViewById<CalendarView>(R.id.calendarView).scrollToDate(selectedDate)
            }
            CalendarMode.MONTH -> {
                requireView().findViewById<View>(R.id.calendarHeader).visibility = View.VISIBLE
                requireView().findViewById<CalendarView>(R.id.calendarView).visibility = View.VISIBLE
                // Six rows with boundaries fit any month laid out from Monday, and scrollToMonth
                // shows the month being viewed.
                requireView().findViewById<CalendarView>(R.id.calendarView).updateMonthConfiguration(
                    inDateStyle = InDateStyle.ALL_MONTHS,
                    maxRowCount = 6,
                    hasBoundaries = true
                )
                requireView().findViewById<CalendarView>(R.id.calendarView).scrollToMonth(currentMonth)
            }
        }
    }
    /**
     * Starts the event and task background syncs on the application context unless the SyncHelper
     * flags report them as already running.
     */
    private fun checkToStartSync() {
        if (!SyncHelper.isEventSyncActive()) EventSyncHelper.getInstance().async(
            ClickApplication.getInstance())
        if (!SyncHelper.isTaskSyncActive()) TaskSyncHelper.getInstance().async(
            ClickApplication.getInstance())
    }

    /**
     * forced defaults to true and every caller here passes true or the default, so the body runs
     * even when the date is unchanged. This is what lets a tab switch re-show the list.
     */
    private fun selectDate(date: LocalDate, forced: Boolean = true) {
        if (selectedDate != date || forced) {
            requireView().findViewById<TextView>(R.id.tvMonthTitle).text = date.format(DateTimeFormatter.ofPattern("MMM dd, yyyy")).capitalize()
            // Both the old and new dates are rebound so the old highlight clears and the new one
            // appears without redrawing the whole month.
            val oldDate = selectedDate
            selectedDate = date
            requireView().findViewById<CalendarView>(R.id.calendarView).notifyDateChanged(oldDate)
            requireView().findViewById<CalendarView>(R.id.calendarView).notifyDateChanged(date)
            // Crossing into a month not in the cache for the active tab starts a load and returns.
            // The load callback later shows the list through showEvents or showTasks.
            currentMonth = date.yearMonth

            if (isEventActive() && eventMap[currentMonth] == null) {
                loadEvents()
                return
            }

            if (!isEventActive() && taskMap[currentMonth] == null) {
                loadTasks()
                return
            }

            // Cache hit: the list is rebuilt from the stored month without touching the database.
            if (isEventActive()) {
                showEventsForSelectedDate()
            } else {
                showTasksForSelectedDate()
            }
        }
    }

    fun isEventActive(): Boolean {
        return requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 0
    }

    /**
     * A day with no entry gets an empty list. CalendarAdapter receives the empty flag so it can
     * render that state, and tapping an event opens the editor for a result.
     */
    private fun showEventsForSelectedDate() {
        val date = selectedDate.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        val events = eventMap[currentMonth]?.get(date) ?: ArrayList<Event>()
        requireView().findViewById<RecyclerView>(R.id.rcvEvents).adapter = CalendarAdapter(events, events.isEmpty()){
            val intent = Intent(requireActivity(), EditEventActivity::class.java)
            intent.putExtra(EditEventActivity.EVENT_ID, it.getId())
            startActivityForResult(intent, REQUEST_CODE_EVENT)
        }
    }

    /**
     * An uncached day falls back to four empty lists, giving eight rows: four headers each
     * followed by one placeholder.
     */
    private fun showTasksForSelectedDate() {
        val date = selectedDate.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        val lists = taskMap[currentMonth]?.get(date) ?: TaskLists(ArrayList(), ArrayList(), ArrayList(), ArrayList())
        // Item types: 0 = section header, 1 = task, 2 = empty section
        val items = ArrayList<TaskItem>()
        // Sections always appear in this order, each header followed by its tasks or a single
        // placeholder row. For example, two tasks due today plus nothing else gives 4 headers, 2
        // task rows and 3 placeholders.
        items.add(TaskItem(TASK_HEADER, getString(R.string.due_today), ContextCompat.getColor(requireContext(), R.color.green)))
        if (lists.dueToday.isEmpty()) items.add(TaskItem(NO_TASK_ITEM))
        else for (task in lists.dueToday) items.add(TaskItem(TASK_ITEM, null, null, task))
        items.add(TaskItem(TASK_HEADER, getString(R.string.past_due), Color.RED))
        if (lists.pastDue.isEmpty()) items.add(TaskItem(NO_TASK_ITEM))
        else for (task in lists.pastDue) items.add(TaskItem(TASK_ITEM, null, null, task))
        items.add(TaskItem(TASK_HEADER, getString(R.string.no_due_date), Color.BLACK))
        if (lists.noDueDate.isEmpty()) items.add(TaskItem(NO_TASK_ITEM))
        else for (task in lists.noDueDate) items.add(TaskItem(TASK_ITEM, null, null, task))
        items.add(TaskItem(TASK_HEADER, getString(R.string.tasks_done), Color.BLUE))
        if (lists.done.isEmpty()) items.add(TaskItem(NO_TASK_ITEM))
        else for (task in lists.done) items.add(TaskItem(TASK_ITEM, null, null, task))

        // Ticking a task's checkbox goes through confirmDoneTask, which may untick it again.
        requireView().findViewById<RecyclerView>(R.id.rcvTasks).adapter = TaskAdapter(items){ task, checkbox ->
            confirmDoneTask(task, checkbox)
        }
    }

    /**
     * Replaces the whole cache with the loaded month, redraws the dots, then fills the list for
     * selectedDate.
     */
    private fun showEvents(events: Map<String, List<Event>>) {
        eventMap.clear()
        eventMap[currentMonth] = events
        requireView().findViewById<CalendarView>(R.id.calendarView).notifyCalendarChanged()
        showEventsForSelectedDate()
        // Hide progress view
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayoutEvent).isRefreshing)
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayoutEvent).isRefreshing = false
    }

    /**
     * Task counterpart of showEvents. It also discards any other month that was cached.
     */
    private fun showTasks(tasks: Map<String, TaskLists>) {
        taskMap.clear()
        taskMap[currentMonth] = tasks
        requireView().findViewById<CalendarView>(R.id.calendarView).notifyCalendarChanged()
        showTasksForSelectedDate()
        // Hide progress view
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayoutTask).isRefreshing)
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayoutTask).isRefreshing = false
    }
    private fun loadEvents() {
        // Any earlier load is cancelled first, so only the newest request can deliver a result.
        cancelEventTask()
        // Start loading..
        val onLoadCompleted: (YearMonth, Map<String, List<Event>>) -> Unit = { month: YearMonth, events: Map<String, List<Event>> ->
            if (currentMonth == month) showEvents(events)
        }
        // The month is captured at start. If the user has moved to another month by the time it
        // finishes, the callback drops the result and the cache stays untouched.
        loadEventTask = LoadEventTask(currentMonth, onLoadCompleted)
        loadEventTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DateUtil.dateFromLocalDate(selectedDate))
    }
    /**
     * Same scheme as loadEvents for tasks. It is public and is also called after a task is marked
     * done and from tasksChangedReceiver.
     */
    fun loadTasks() {
        cancelTaskTask()
        val onLoadCompleted: (YearMonth, Map<String, TaskLists>) -> Unit = { month: YearMonth, tasks: Map<String, TaskLists> ->
            if (currentMonth == month)showTasks(tasks)
        }
        loadTaskTask = LoadTaskTask(currentMonth, onLoadCompleted)
        loadTaskTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DateUtil.dateFromLocalDate(selectedDate))
    }

    /**
     * A cancelled AsyncTask skips onPostExecute, so its result never reaches the cache.
     */
    private fun cancelEventTask() {
        loadEventTask?.cancel(true)
        loadEventTask = null
    }

    private fun cancelTaskTask() {
        loadTaskTask?.cancel(true)
        loadTaskTask = null
    }

    /**
     * Shown after the user ticks a task. The dialog cannot be dismissed without a choice, so the
     * checkbox is always either kept through a successful save or unticked by Cancel or a failure.
     */
    private fun confirmDoneTask(task: com.ralbelor.db.model.Task, checkbox: CheckBox) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.confirmation)
            .setMessage(R.string.confirm_done_task)
            .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Success reloads tasks so the item moves into the done section. Failure
                    // unticks the box and shows an error.
                    markDoneTask = MarkDoneTask(requireActivity(), getString(R.string.updating_task_status), task) {
                        if (it) loadTasks()
                        else {
                            checkbox.isChecked = false
                            showMarkDoneError()
                            markDoneTask = null
                        }
                    }
                    markDoneTask?.execute()
                }
            })
            .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    checkbox.isChecked = false
                }
            })
            .setCancelable(false)
            .show()
    }

    /**
     * Plain error dialog with a single OK button that only closes it.
     */
    fun showMarkDoneError() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.error)
            .setMessage(R.string.mark_task_done_error)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Holds the views of one day cell. Its click handler only forwards dates of the shown month.
     */
    class DayViewContainer(view: View, onItemSelectedListener: ((LocalDate) -> Unit)) : ViewContainer(view) {
        lateinit var day: CalendarDay
        var textView = view.findViewById<TextView>(R.id.calendarDayText)
        val dotView = view.findViewById<View>(R.id.dotView)
        val dotViewTask = view.findViewById<View>(R.id.dotViewTask)
        val backgroundView = view.findViewById<View>(R.id.backgroundView)
        /**
         * The binder sets day before the cell becomes visible, so the lateinit field is
         * initialized by the time a click can arrive.
         */
        init {
            view.setOnClickListener{
                if (day.owner == DayOwner.THIS_MONTH) {
                    onItemSelectedListener.invoke(day.date)
                }
            }
        }

    }
    /**
     * Reads one month of the user's events off the main thread and groups them by start day under
     * "dd-MM-yyyy" keys.
     */
    class LoadEventTask(private val month: YearMonth,private val onLoadCompleted: ((YearMonth, Map<String, List<Event>>) -> Unit)?)
        : AsyncTask<Date, Void, Map<String, List<Event>>>(){

        override fun doInBackground(vararg params: Date?): Map<String, List<Event>> {
            val startMonth = month.atDay(1)
            val endMonth = month.atEndOfMonth()
            val map = HashMap<String, List<Event>>()
            try {
                // Start bound is midnight on the first day of the month. Calendar.MONTH is
                // zero-based, hence the minus one.
                val cal = Calendar.getInstance()
                cal[Calendar.DATE] = startMonth.dayOfMonth
                cal[Calendar.MONTH] = startMonth.monthValue -1
                cal[Calendar.YEAR] = startMonth.year
                cal[Calendar.HOUR_OF_DAY] = 0
                cal[Calendar.MINUTE] = 0
                cal[Calendar.SECOND] = 0
                cal[Calendar.MILLISECOND] = 0
                val startDate: Date = cal.time
                // The end calendar starts from the passed date. The fields set next replace its
                // day, month, year, hour, minute and second, giving 23:59:59 on the last day of
                // the month.
                cal.time = params[0]
                cal[Calendar.DATE] = endMonth.dayOfMonth
                cal[Calendar.MONTH] = endMonth.monthValue - 1
                cal[Calendar.YEAR] = endMonth.year
                cal[Calendar.HOUR_OF_DAY] = 23
                cal[Calendar.MINUTE] = 59
                cal[Calendar.SECOND] = 59
                val endDate: Date = cal.time

                Log.i("Calendar", "load events $startDate - $endDate")

                val events = Event.getEvents(UserInfo.getUserLoggedIn().userId, startDate, endDate)
                for (event in events) {
                    // Events are grouped by the day they start, so an event spanning several days
                    // is listed only on its first day.
                    val dateString = DateUtil.dateToString(Date(event.startTime), "dd-MM-yyyy")
                    val dateEvent = (map[dateString] ?: ArrayList<Event>()) as ArrayList<Event>
                    dateEvent.add(event)
                    map[dateString] = dateEvent
                }
            } catch (ex: Exception) {
                // On any failure the exception is logged and reported, and whatever was grouped so
                // far is returned.
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
            return map
        }

        /**
         * The result passes to the callback together with the month it was loaded for, so
         * loadEvents can discard it if the month changed.
         */
        override fun onPostExecute(result: Map<String, List<Event>>?) {
            result?.let { onLoadCompleted?.invoke(month, it) }
        }
    }

    /**
     * Builds a TaskLists entry for every day of the month, not just days with tasks. A 30-day
     * month yields 30 keys.
     */
    class LoadTaskTask(private val month: YearMonth, private val onLoadCompleted: ((YearMonth, Map<String, TaskLists>) -> Unit)?): AsyncTask<Date, Void, Map<String, TaskLists>>() {
        override fun doInBackground(vararg params: Date): Map<String, TaskLists> {
            val startMonth = month.atDay(1)
            val endMonth = month.atEndOfMonth()
            val map = HashMap<String, TaskLists>()
            try {
                val cal = Calendar.getInstance()
                cal[Calendar.DATE] = startMonth.dayOfMonth
                cal[Calendar.MONTH] = startMonth.monthValue - 1
                cal[Calendar.YEAR] = startMonth.year
                cal[Calendar.HOUR_OF_DAY] = 0
                cal[Calendar.MINUTE] = 0
                cal[Calendar.SECOND] = 0
                cal[Calendar.MILLISECOND] = 0
                val startDate: Date = cal.time
                cal.time = params[0]
                cal[Calendar.DATE] = endMonth.dayOfMonth
                cal[Calendar.MONTH] = endMonth.monthValue - 1
                cal[Calendar.YEAR] = endMonth.year
                cal[Calendar.HOUR_OF_DAY] = 23
                cal[Calendar.MINUTE] = 59
                cal[Calendar.SECOND] = 59
                val endDate: Date = cal.time
                Log.i("Calendar", "load tasks $startDate - $endDate")
                // The undated and done lists are fetched once and the same instances go into every
                // day's entry.
                val tasks = com.ralbelor.db.model.Task.getTasks(UserInfo.getUserLoggedIn().userId, startDate, endDate)
                val noDueDateTasks = com.ralbelor.db.model.Task.getNoDueDateTasks(UserInfo.getUserLoggedIn().userId)
                val doneTasks = com.ralbelor.db.model.Task.getDoneTasks(UserInfo.getUserLoggedIn().userId, startDate, endDate)
                // Walks day by day from midnight on the first until past 23:59:59 on the last,
                // adding one calendar day each pass.
                var date = startDate
                while (date <= endDate) {
                    val dueToday = ArrayList<com.ralbelor.db.model.Task>()
                    val pastDue = ArrayList<com.ralbelor.db.model.Task>()
                    // A task due on the 10th is in dueToday on the 10th, in pastDue on every later
                    // day of the month, and absent on days before it.
                    for (task in tasks) {
                        if (DateUtil.isSameDay(date, task.dueDate)) {
                            dueToday.add(task)
                        } else if (task.dueDate.before(date)) {
                            pastDue.add(task)
                        }
                    }
                    // Key format must match what the binder and showTasksForSelectedDate build
                    // from LocalDate.
                    val key = DateUtil.dateToString(date, "dd-MM-yyyy")
                    map[key] = TaskLists(dueToday, pastDue, noDueDateTasks, doneTasks)
                    cal.time = date
                    cal.add(Calendar.DATE, 1)
                    date = cal.time
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
            return map
        }

        /**
         * Unlike LoadEventTask, the result is passed on without a null check.
         */
        override fun onPostExecute(result: Map<String, TaskLists>) {
            onLoadCompleted?.invoke(month, result)
        }
    }
    /**
     * Sends a mark-done request for one task through ApiTask and reports success or failure to the
     * callback.
     */
    class MarkDoneTask(activity: Activity, processingMessage: String, private val task: com.ralbelor.db.model.Task, private val onCompleted: (Boolean) -> Unit): ApiTask(activity, processingMessage) {
        /**
         * A null response counts as failure. On success the local record is set to "Done" and
         * saved before onCompleted runs, so the reload it triggers comes after the save.
         */
        override fun onSuccess(result: JSONObject?) {
            var success = false
            result?.let {
                success = it.getBoolean("success")
                if(success==true) {
                    task.taskStatus = "Done"
                    task.save()
                }
            }
            onCompleted.invoke(success)
        }

        /**
         * Any error is reported as a plain failure so the caller can untick the checkbox.
         */
        override fun onError(e: Exception?) { onCompleted.invoke(false) }

        override fun getParams(): ArrayList<NameValuePair> {
            val username = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.username", "prefs_username", "")
            val password = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.password", "prefs_password", "")
            val params = ArrayList<NameValuePair>()
            params.add(BasicNameValuePair("username",  username))
            params.add(BasicNameValuePair("password",  password))
            params.add(BasicNameValuePair("id",  task.id.toString()))
            return params
        }

        override fun getApiLink(): String = "api/mark_task_done"
    }

    /**
     * Reloads events when the "events_changed" broadcast arrives. The field is created with the
     * fragment, so the same instance is registered and unregistered.
     */
    private var eventsChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadEvents()
        }
    }

    /**
     * Reloads tasks when the "tasks_changed" broadcast arrives, regardless of which tab is
     * showing.
     */
    private var tasksChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadTasks()
        }
    }

}
