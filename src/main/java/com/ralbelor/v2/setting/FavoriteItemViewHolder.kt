/*
 * Common base type that lets FavoriteAdapter hold header rows and favorite rows together.
 */
package com.ralbelor.v2.setting

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class FavoriteItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
