/*
 * Renders notifications in a list. Each row gets an icon loaded from the notification or a bell
 * fallback, a formatted creation time, and HTML content whose links open through Util.openUrl. It
 * can also get a row of action buttons built from the notification's JSON. Action buttons launch
 * ViewCaseActivity with the button's URL, while taps on the row or its text go to the
 * OnItemClickListener supplied by the caller. Views come through the BaseAdapter recycling path,
 * so every bind resets what an earlier notification set.
 */
package com.ralbelor.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.db.model.Notification;
import com.ralbelor.util.ImageUtil;
import com.ralbelor.util.Util;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationAdapter extends BaseAdapter<Notification, NotificationAdapter.ViewHolder> {
    private OnItemClickListener onItemClickListener;

    public NotificationAdapter(Context context, List<Notification> models, OnItemClickListener l) {
        super(context, models);

        onItemClickListener = l;
    }

    @Override
    protected ViewHolder createViewHolder(View cv) {
        return new ViewHolder(cv);
    }

    @Override
    protected int getLayout() {
        return R.layout.list_item_notification;
    }

    @Override
    protected void onBindData(final ViewHolder vh, final Notification notification, int position) {
        // An empty or null icon string uses the bundled bell; any other value is passed to the
        // image loader.
        if (TextUtils.isEmpty(notification.icon)) {
            vh.imgIcon.setImageResource(R.drawable.ic_bell);

        } else {
            ImageUtil.loadImage(vh.imgIcon, notification.icon);
        }

        String dateTime = formatDate(notification.createdAt);
        vh.tvTime.setText(dateTime);

        {
            // The HTML is parsed into spans so that the URL spans it contains can be swapped for
            // this adapter's click handlers.
            Spanned html = Html.fromHtml(notification.content);
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);

            URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
            for (URLSpan span : urls) {
                makeLinkClickable(strBuilder, span);
            }

            vh.tvContent.setText(strBuilder);
            // LinkMovementMethod is what lets the text view pass taps on to the clickable spans.
            vh.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The container is cleared on every bind because a recycled row still holds the buttons of
        // the notification it showed before.
        vh.buttonContainer.removeAllViews();
        JsonArray buttons = notification.getButtons();
        if (buttons != null) {
            vh.buttonContainer.setVisibility(View.VISIBLE);

            for (int i = 0; i < buttons.size(); i++) {
                Button btn = createButton(buttons.get(i).getAsJsonObject());

                // Each button is as wide as its text and as tall as the notification_button_height
                // dimension, with a 24-pixel right margin.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.getResources().getDimensionPixelOffset(R.dimen.notification_button_height));
                lp.rightMargin = 24;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ViewCaseActivity.class);
                        // The target URL is read back from the tag that createButton set from the
                        // JSON url field.
                        intent.putExtra("url", v.getTag().toString());
                        context.startActivity(intent);
                    }
                });

                vh.buttonContainer.addView(btn, lp);
            }

        } else {
            vh.buttonContainer.setVisibility(View.GONE);
        }

        // The row and the content text share one listener, so a tap on either one reports the same
        // notification.
        View.OnClickListener listener = v -> onItemClickListener.onItemClick(notification);

        vh.itemView.setOnClickListener(listener);
        vh.tvContent.setOnClickListener(listener);
    }

    /**
     * Builds one action button from a JSON object that must hold the string fields name, url and
     * css. The css value picks the color case-insensitively: btn-success and btn-danger get their
     * own colors, and any other value gets the primary color. For example, "BTN-DANGER" maps to
     * btn_danger.
     */
    private Button createButton(JsonObject json) {
        Button btn = new Button(context);
        btn.setText(json.get("name").getAsString());
        btn.setTextColor(ContextCompat.getColor(context, R.color.white));
        btn.setAllCaps(false);
        btn.setPadding(12, 0, 12, 0);
        btn.setTag(json.get("url").getAsString());

        String css = json.get("css").getAsString();
        int color = R.color.btn_primary;
        if ("btn-success".equalsIgnoreCase(css)) {
            color = R.color.btn_success;

        } else if ("btn-danger".equalsIgnoreCase(css)) {
            color = R.color.btn_danger;
        }

        btn.setBackgroundColor(ContextCompat.getColor(context, color));

        return btn;
    }

    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String url = span.getURL();
                Util.openUrl(context, url);
            }
        };

        // The new span takes the exact range and flags of the URL span, which is then removed so
        // that only this handler reacts to taps.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    private String formatDate(Date createdAt) {
        try {
            // Any exception during formatting yields an empty time string instead of failing the
            // bind.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            return dateFormat.format(createdAt);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public interface OnItemClickListener {

        void onItemClick(Notification notification);

    }

    public static class ViewHolder extends BaseAdapter.BaseViewHolder {
        @BindView(R.id.imgIcon)
        ImageView imgIcon;
        @BindView(com.ralbelor.clickdermplus.R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.tvContent)
        TextView tvContent;
        @BindView(R.id.buttonContainer)
        LinearLayout buttonContainer;

        View itemView;

        public ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);

            this.itemView = itemView;
        }
    }

}
