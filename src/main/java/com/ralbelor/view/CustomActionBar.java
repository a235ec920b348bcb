/*
 * Builds a full-width bar from the custom_actionbar layout, sized to the action bar height, and
 * exposes setters that show or hide its back area, title, placeholder space and right-side info
 * icon. The child views are looked up once in the constructor. Each setter except setMode
 * null-checks them before use, so a layout lacking one of those ids just makes that setter do
 * nothing. setMode combines the back-icon and back-text visibility into named presets.
 */
package com.ralbelor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.util.ActivityUtil;

public class CustomActionBar extends LinearLayout {

    public enum Mode {
        TITLE,
        SWITCH,
        CENTER_TITLE
    }

    private View mFakeSpace;
    private ImageView mBackButton;
    private View mViewTitle;
    private View mViewBackButton;

    private TextView mTitle;
    private ImageView mInfoButton;

    private OnSwitchClickListener mOnSwitchClickListener;

    public CustomActionBar(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With this as the root, the layout is attached as a child and the returned view is the
        // bar itself, so the lookups and the layout params below apply to the bar.
        View view = inflater.inflate(R.layout.custom_actionbar, this);
        mViewBackButton = view.findViewById(R.id.action_bar_back_layout);
        mFakeSpace = view.findViewById(R.id.action_bar_back_fake);
        mBackButton = (ImageView) view.findViewById(R.id.action_bar_back);
        mViewTitle = view.findViewById(R.id.action_bar_back_text);
        mTitle = (TextView) view.findViewById(R.id.action_bar_title);
        mInfoButton = (ImageView) view.findViewById(R.id.action_bar_right_icon);
        int abHeight = ActivityUtil.getActionBarHeight(context);
        // The height is pinned to the value from ActivityUtil instead of wrapping the inflated
        // content.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, abHeight);
        view.setLayoutParams(params);
    }

    public void setMode(Mode mode) {
        // TITLE shows the back area with its icon hidden and the back-text view shown; SWITCH
        // shows the icon and hides the back-text view.
        if (mode == Mode.TITLE) {
            showBackButton(false);
            mViewTitle.setVisibility(View.VISIBLE);
        } else if (mode == Mode.SWITCH) {
            showBackButton(true);
            mViewTitle.setVisibility(View.GONE);
        } else if (mode == Mode.CENTER_TITLE) {
            // CENTER_TITLE leaves the back area and icon as they were and only hides the back-text
            // view.
            mViewTitle.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        if (mTitle != null) {
            // Setting a title also forces the title view visible, undoing any earlier hiding.
            mTitle.setVisibility(VISIBLE);
            mTitle.setText(title);
        }
    }

    public String getTitle() {
        if (mTitle != null) {
            return mTitle.getText().toString();
        }
        return null;
    }

    public void setBackButtonClickListener(OnClickListener listener) {
        if (mViewBackButton != null) mViewBackButton.setOnClickListener(listener);
    }

    public void showBackButton(boolean show) {
        if (mViewBackButton != null) {
            // The back area is made visible even when show is false; only the icon inside it
            // toggles, so the area keeps its space and its click listener.
            mViewBackButton.setVisibility(View.VISIBLE);
        }
        if (mBackButton != null) {
            mBackButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showBackButton(int drawableId) {
        if (mViewBackButton != null) {
            mViewBackButton.setVisibility(View.VISIBLE);
        }
        if (mBackButton != null) {
            mBackButton.setVisibility(View.VISIBLE);
            // A drawableId of 0 hides the icon instead of setting an image; any other id replaces
            // the image and shows it.
            if (drawableId != 0) {
                mBackButton.setImageResource(drawableId);
            } else {
                mBackButton.setVisibility(View.GONE);
            }
        }
    }

    public void setFakeSpace() {
        if (mFakeSpace != null) mFakeSpace.setVisibility(View.VISIBLE);
    }

    public void hideFakeSpace() {
        if (mFakeSpace != null) {
            mFakeSpace.setVisibility(GONE);
        }
    }

    public void enableInfoButton(boolean show, View.OnClickListener listener) {
        if (show) {
            if (mInfoButton != null) {
                mInfoButton.setVisibility(View.VISIBLE);
                mInfoButton.setOnClickListener(listener);
            }
        } else {
            if (mInfoButton != null) {
                mInfoButton.setVisibility(View.GONE);
                // Hiding also clears the click listener, so the hidden icon no longer holds the
                // earlier listener.
                mInfoButton.setOnClickListener(null);
            }
        }
    }

    public interface OnSwitchClickListener {
        void onLeftSwitchClick();
        void onRightSwitchClick();
    }

}
