/*
 * Holder for header rows; TaskAdapter sets tvTitle's text and color.
 */
package com.ralbelor.adapter

import android.view.View
import android.widget.TextView
import com.ralbelor.clickdermplus.R

open class TaskHeaderViewHolder(itemView: View) : TaskItemViewHolder(itemView) {

    val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
}
