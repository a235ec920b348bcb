/*
 * Holds the icon, title, time and menu views of one favorite row. They are looked up once when the
 * holder is created and filled in by FavoriteAdapter.onBindViewHolder.
 */
package com.ralbelor.v2.setting

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralbelor.R

class FavoriteViewHolder(itemView: View) : FavoriteItemViewHolder(itemView) {
    val imgIcon: ImageView = itemView.findViewById(R.id.imgIcon)
    var tvTitle: TextView = itemView.findViewById(com.ralbelor.clickdermplus.R.id.tvTitle)
    var tvTime: TextView = itemView.findViewById(com.ralbelor.clickdermplus.R.id.tvTime)
    var tvMenu: TextView = itemView.findViewById(R.id.tvMenu)
}
