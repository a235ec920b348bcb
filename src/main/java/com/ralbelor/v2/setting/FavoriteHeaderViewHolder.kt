/*
 * Holds the header row for FavoriteAdapter and exposes its title view, which the adapter never
 * binds.
 */
package com.ralbelor.v2.setting

import android.view.View
import android.widget.TextView
import com.ralbelor.clickdermplus.R

class FavoriteHeaderViewHolder(itemView: View) : FavoriteItemViewHolder(itemView) {
    val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
}
