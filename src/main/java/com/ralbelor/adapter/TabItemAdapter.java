/*
 * Adapts a list of home-screen tab entries to item rows. The base adapter uses getLayout for the
 * row layout and createViewHolder for each view, and calls onBindData to show each entry's icon
 * resource and title. The holder binds its views with Butter Knife and tints the icon once, when
 * it is created.
 */
package com.ralbelor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.util.ResourceUtil;

import java.util.List;

public class TabItemAdapter extends BaseAdapter<BaseHomeActivity.TabInfo, TabItemAdapter.ViewHolder> {

    public TabItemAdapter(Context context, List<BaseHomeActivity.TabInfo> tabInfo) {
        super(context, tabInfo);
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void onBindData(ViewHolder holder, BaseHomeActivity.TabInfo data, int position) {
        holder.imgIcon.setImageResource(data.icon);
        holder.tvTitle.setText(data.title);
    }

    @Override
    protected int getLayout() {
        return R.layout.item_tab;
    }

    public static class ViewHolder extends BaseViewHolder {
        @BindView(R.id.imgIcon)
        ImageView imgIcon;
        @BindView(com.ralbelor.clickdermplus.R.id.tvTitle)
        TextView tvTitle;

        public ViewHolder(View view) {
            super();
            ButterKnife.bind(this, view);
            // Must follow ButterKnife.bind, because imgIcon is null until bind fills it. A holder
            // keeps the primary color read when it was built.
            imgIcon.setColorFilter(ResourceUtil.getPrimaryColor());
        }
    }
}
