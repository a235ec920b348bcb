/*
 * Moves the release icons out of the inherited icon list before the parent builds its view, then
 * adds a header and up to ten release items to the same layout, newest id first. Each release item
 * shows the icon's image and its message when it has one, and starts the icon's process when
 * tapped.
 */
package com.ralbelor.fragment;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CMQuestionnairesFragment extends QuestionnairesFragment {
    @Override
    protected void setUpIconView() {
        List<Icon> icons = new ArrayList<>();

        // An explicit iterator is needed because removing from mIcons inside a for-each loop would
        // throw ConcurrentModificationException. Every icon gets an empty tooltip, release or not.
        Iterator<Icon> it = mIcons.iterator();
        while (it.hasNext()) {
            Icon i = it.next();
            i.tooltip = "";
            if (i.isRelease) {
                icons.add(i);
                it.remove();
            }
        }

        // Called after the loop, so the parent works on mIcons without the release icons.
        super.setUpIconView();

        if (icons.isEmpty()) {
            return;
        }

        // Descending by id, so ids 3, 9, 5 become 9, 5, 3.
        Collections.sort(icons, (o1, o2) -> Long.compare(o2.id, o1.id));

        // With 12 release icons only the first ten after sorting, the ten highest ids, are shown.
        List<Icon> mReleaseIcons = icons.size() > 10 ? icons.subList(0, 10) : icons;

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View header = inflater.inflate(R.layout.header_questionnaire, mLayout, false);

        mLayout.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (Icon icon : mReleaseIcons) {
            View item = inflater.inflate(R.layout.item_questionnaire, mLayout, false);
            ImageView imgItem = (ImageView) item.findViewById(R.id.imgImage);
            TextView tvMessage = (TextView) item.findViewById(R.id.tvMessage);

            ImageLoader.getInstance().displayImage(
                    icon.image,
                    imgItem,
                    new DisplayImageOptions.Builder()
                            .showImageOnLoading(android.R.color.white)
                            .cacheOnDisk(true)
                            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                            .build());

            if (TextUtils.isEmpty(icon.notificationMessage)) {
                tvMessage.setVisibility(View.GONE);
            } else {
                tvMessage.setText(icon.notificationMessage);
            }

            // mTappedIcon is set only while startProcess runs and is cleared right after it
            // returns.
            item.setOnClickListener(v -> {
                mTappedIcon = icon;
                startProcess(icon.id, icon.title, icon.code);
                mTappedIcon = null;
            });

            mLayout.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
