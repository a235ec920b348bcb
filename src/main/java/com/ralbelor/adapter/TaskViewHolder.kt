/*
 * Looks up a task row's views once at construction so TaskAdapter can refill them on each bind;
 * cbTask shows the task name and its done state.
 */
package com.ralbelor.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.ralbelor.R

class TaskViewHolder(itemView: View) : TaskItemViewHolder(itemView) {
    val cbTask = itemView.findViewById<CheckBox>(R.id.cbTask)
    val tvTaskOnwer = itemView.findViewById<TextView>(R.id.tvTaskOwner)

    var tvPatient = itemView.findViewById<TextView>(R.id.tvPatient)
    var tvDueDate = itemView.findViewById<TextView>(R.id.tvDueDate)
}
