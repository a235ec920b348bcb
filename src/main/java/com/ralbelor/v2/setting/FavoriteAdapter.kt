/*
 * Shows favorites under a single header row in a RecyclerView, and each row has the procedure's
 * icon, its title and how long ago it was updated. The view type picks the holder class in
 * onCreateViewHolder and decides in onBindViewHolder whether anything is bound. Tapping a row's
 * menu passes its favorite to the supplied callback and then opens that view's context menu.
 */
package com.ralbelor.v2.setting

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralbelor.R
import com.ralbelor.db.model.Favorite
import com.ralbelor.util.ImageUtil
import java.util.Calendar

class FavoriteAdapter(private val items: List<Favorite>, private val onItemSelectedListener: (Favorite) -> Unit) :
    RecyclerView.Adapter<FavoriteItemViewHolder>() {

    // Position 0 is the header; favorites follow, shifted by one.
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) FAVORITE_HEADER else FAVORITE_ITEM;
    }

    override fun getItemCount(): Int {
        // The extra slot is for the header, so an empty list still shows the header alone.
        return items.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            FAVORITE_HEADER -> FavoriteHeaderViewHolder(inflater.inflate(R.layout.item_favorite_header, parent, false))
            else -> FavoriteViewHolder(inflater.inflate(R.layout.item_favorite, parent, false))
        }
    }

    override fun onBindViewHolder(holder: FavoriteItemViewHolder, position: Int) {
        if (holder is FavoriteViewHolder) {
            // For example, position 1 shows items[0].
            val item = items[position - 1]
            ImageUtil.loadImage(holder.imgIcon, item.procedureModel.icon)
            holder.tvTitle.text = item.procedureModel.title
            // Gives relative text such as minutes ago, measured against the current time and never
            // finer than seconds.
            holder.tvTime.text = DateUtils.getRelativeTimeSpanString(item.updatedAt.time,
                Calendar.getInstance().timeInMillis, DateUtils.SECOND_IN_MILLIS)
            holder.tvMenu.setOnClickListener {
                // The callback runs first, so the caller receives the favorite before the context
                // menu appears.
                onItemSelectedListener.invoke(item)
                it.showContextMenu()
            }
        }
    }
}
