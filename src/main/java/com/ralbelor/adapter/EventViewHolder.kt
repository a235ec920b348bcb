/*
 * Looks up the title, time, location and offline-icon views of an event row once, so
 * CalendarAdapter can fill them on each bind without searching again.
 */
package com.ralbelor.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralbelor.clickdermplus.R

class EventViewHolder(itemView: View): ViewHolder(itemView) {
    val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
    val tvInfo = itemView.findViewById<TextView>(com.ralbelor.R.id.tvInfo)
    val tvLocation = itemView.findViewById<TextView>(com.ralbelor.R.id.tvLocation)
    var imgOffline = itemView.findViewById<ImageView>(com.ralbelor.R.id.imgOffline)
}
