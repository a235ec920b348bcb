/*
 * Shows events in a RecyclerView, one row per event, or placeholder rows when isEmpty is set.
 * onCreateViewHolder inflates a layout from the view type, and onBindViewHolder fills event rows
 * with title, start time, text color, a location with tappable web links, an offline marker and a
 * click that hands the event to onItemClickListener.
 */
package com.ralbelor.adapter

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralbelor.R
import com.ralbelor.db.model.Event
import com.ralbelor.util.DateUtil
import com.ralbelor.util.Util
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import java.util.regex.Pattern

const val EVENT_HEADER = 0
const val EVENT_ITEM = 1
const val NO_EVENT_ITEM = 2

class CalendarAdapter(private val events: List<Event>, private val isEmpty: Boolean,
                      internal val onItemClickListener: (Event) -> Unit
) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * isEmpty adds one extra row; with an empty list that gives the single placeholder row.
     */
    override fun getItemCount(): Int = events.size + (if (isEmpty) 1 else 0)

    /**
     * The type depends only on isEmpty, so every row is the same kind.
     */
    override fun getItemViewType(position: Int): Int = if (isEmpty) NO_EVENT_ITEM else EVENT_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            NO_EVENT_ITEM -> ViewHolder(inflater.inflate(R.layout.item_no_event, parent, false))
            EVENT_HEADER -> ViewHolder(inflater.inflate(R.layout.item_event_header, parent, false))
            else -> EventViewHolder(inflater.inflate(R.layout.item_event, parent, false))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Placeholder rows use the plain holder and are left as inflated.
        if (holder is EventViewHolder) {
            val event = events[position]
            holder.tvTitle.text = event.name
            holder.tvInfo.text = DateUtil.dateToString(Date(event.startTime), "hh:mma")
            // Text is white on any non-white background and black on white; both branches set
            // every view because holders are reused.
            if (event.color != Color.WHITE) {
                holder.tvTitle.setTextColor(Color.WHITE)
                holder.tvInfo.setTextColor(Color.WHITE)
                holder.tvLocation.setTextColor(Color.WHITE)
            } else {
                holder.tvTitle.setTextColor(Color.BLACK)
                holder.tvInfo.setTextColor(Color.BLACK)
                holder.tvLocation.setTextColor(Color.BLACK)
            }
            if (TextUtils.isEmpty(event.location))
                holder.tvLocation.visibility = View.GONE
            else {
                holder.tvLocation.visibility = View.VISIBLE
                val s = SpannableString(event.location)
                val p = Pattern.compile("https?:\\/\\/[^\\s\$.?#].[^\\s]*")
                val m = p.matcher(s)
                while (m.find()) {
                    val url = s.toString().substring(m.start(), m.end())

                    // The span's own URL is the whole location text, but onClick is overridden to
                    // open just the matched url.
                    s.setSpan(object : URLSpan(event.location) {
                        override fun onClick(widget: View) {
                            Util.openUrl(holder.tvLocation.context, url)
                        }
                    }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                holder.tvLocation.text = s
                // Without this movement method the spans would not receive taps.
                holder.tvLocation.movementMethod = LinkMovementMethod.getInstance()
            }

            // Shown when pendingUpdate is set or id is zero or less; INVISIBLE keeps the icon's
            // space in the layout.
            holder.imgOffline.visibility = if (event.pendingUpdate || event.id <= 0) View.VISIBLE else View.INVISIBLE
            holder.itemView.setBackgroundColor(event.color)
            holder.itemView.setOnClickListener { onItemClickListener(event) }
        }
    }

    /**
     * Swaps a URLSpan for a ClickableSpan over the same range with the same flags, opening the
     * span's url through Util.openUrl.
     */
    private fun makeLinkClickable(context: Context, strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        strBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                val url = span.url
                Util.openUrl(context, url)
            }
        }, start, end, flags)
        strBuilder.removeSpan(span)
    }
}
