/*
 * Base holder for every row; the no-task row uses it as is.
 */
package com.ralbelor.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class TaskItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
