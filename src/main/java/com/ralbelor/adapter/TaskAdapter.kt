/*
 * Feeds a RecyclerView from a list of TaskItem rows, each a header, a no-task placeholder or a
 * task. getItemViewType passes each row's type code to onCreateViewHolder, which inflates the
 * matching layout and holder. onBindViewHolder then fills that holder from the row at the same
 * position. Checking an open task calls the supplied callback with the task and its checkbox.
 */
package com.ralbelor.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.ralbelor.R
import com.ralbelor.db.model.Task
import com.ralbelor.util.DateUtil

class TaskAdapter(private val items: MutableList<TaskItem>,
                  private val onCheckDoneListener: ((Task, CheckBox) -> Unit)): RecyclerView.Adapter<TaskItemViewHolder>() {
    override fun getItemCount() = items.size

    /**
     * The type code is returned unchanged, and onCreateViewHolder gives any code other than
     * TASK_HEADER or NO_TASK_ITEM the task layout.
     */
    override fun getItemViewType(position: Int) = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            TASK_HEADER -> {
                val view = inflater.inflate(R.layout.item_task_header, parent, false)
                TaskHeaderViewHolder(view)
            }
            NO_TASK_ITEM -> {
                val view = inflater.inflate(R.layout.item_no_task, parent, false)
                // The base holder has no views to fill, so onBindViewHolder leaves this row as
                // inflated.
                TaskItemViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_task, parent, false)
                TaskViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: TaskItemViewHolder, position: Int) {
        val item = items[position]

        if(holder is TaskHeaderViewHolder) {
            holder.tvTitle.text = item.title
            // A header row must carry a color, or this line throws.
            holder.tvTitle.setTextColor(item.color!!)
        } else if(holder is TaskViewHolder) {
            holder.cbTask.text = item.task?.taskName
            holder.tvTaskOnwer.text = holder.tvTaskOnwer.context.getString(R.string.task_owner_format, item.task?.taskOwner ?: "")
            holder.tvPatient.text = item.task?.patientName
            holder.tvDueDate.text = item.task?.dueDate?.let { DateUtil.dateToString(it, "MMM dd, yyyy") }
            // Completed tasks are shown checked and locked; all others can be checked off
            if(item.task?.taskStatus == "Done") {
                // The listener is cleared first because the holder may be recycled, and its old
                // listener would otherwise fire for this row when isChecked is set.
                holder.cbTask.setOnCheckedChangeListener(null)
                holder.cbTask.isChecked = true
                holder.cbTask.isEnabled = false
            } else {
                holder.cbTask.isChecked = false
                holder.cbTask.isEnabled = true

                // Only a change to checked calls back, and the task must be non-null by then.
                holder.cbTask.setOnCheckedChangeListener { _, isChecked ->
                    if(isChecked) {
                        onCheckDoneListener.invoke(item.task!!, holder.cbTask)
                    }
                }
            }

        }
    }
}
