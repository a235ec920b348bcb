/*
 * Plain RecyclerView.ViewHolder that adds nothing to its base class.
 */
package com.ralbelor.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
