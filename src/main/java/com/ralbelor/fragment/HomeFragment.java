/*
 * Home screen that shows the newest stored notification as HTML text, with its icon and action
 * buttons, and optionally the organisation logo. A local "receive_notification" broadcast,
 * onResume and each finished load all call checkLatestNotification. That method re-reads the local
 * store and may start LoadUnreadNotificationTask, throttled by lastUpdate. The receiver is
 * registered in onViewCreated and removed in onDestroyView, where any running load is also
 * cancelled. Tapping the notification opens it through BaseAppHandler and hides it.
 */
package com.ralbelor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.app.UserInfo;
import com.ralbelor.asynctask.LoadNotificationTask;
import com.ralbelor.asynctask.LoadUnreadNotificationTask;
import com.ralbelor.db.model.Notification;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.util.ImageUtil;
import com.ralbelor.util.Util;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class HomeFragment extends BaseFragment implements LoadNotificationTask.OnLoadNotificationListener {
    TextView tvLatestNotification;
    ImageView imgNotificationIcon;
    View notificationContainer;
    LinearLayout buttonContainer;

    private LoadNotificationTask loadNotificationTask;
    private Notification latestNotification;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // Registering here is paired with unregistering in onDestroyView, so each created view has
        // exactly one registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("receive_notification"));
        //init logo
        ImageView imgLogo = (ImageView) view.findViewById(com.ralbelor.clickdermplus.R.id.imgLogo);
        // The logo view may be missing from the layout, hence the null check. The logo is shown
        // only when home_show_logo is true and the org config has a non-empty "logo" value.
        if(imgLogo != null && getResources().getBoolean(R.bool.home_show_logo)){
            String logo = UserInfo.getUserLoggedIn().getOrgConfigField("logo");
            if(!TextUtils.isEmpty(logo)){
                imgLogo.setVisibility(View.VISIBLE);
                imgLogo.setImageBitmap(null);
                ImageUtil.loadImage(imgLogo, logo);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling with true allows a running load to be interrupted once the view is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        if (loadNotificationTask != null)
            loadNotificationTask.cancel(true);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts pass false, so a network load starts only if the last one is more than
            // two minutes old.
            checkLatestNotification(false);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // true means that, when nothing is stored yet, a load starts whatever the time since the
        // last one.
        checkLatestNotification(true);
        TrackingHelper.trackScreen("Home", HomeFragment.class);
    }

    /**
     * Reached from taps on both the container and the text, as wired by HomeFragment_ViewBinding.
     * Clearing latestNotification makes later taps no-ops until the next check finds a
     * notification.
     */
    void onLatestNotificationClick() {
        if (latestNotification != null) {
            BaseAppHandler.getInstance().openNotification(getActivity(), latestNotification);

            notificationContainer.setVisibility(View.GONE);
            latestNotification = null;
        }
    }
    /**
     * Starting at 0 makes the first check always pass the two-minute test, because now minus 0 is
     * far above 120000 ms.
     */
    private long lastUpdate = 0;

    private void checkLatestNotification(boolean firstTimeOpen) {
        //show the latest stored notification, if there is one
        latestNotification = Notification.getLatestNotification();
        if (latestNotification != null) {
            showNotification(latestNotification);
        } else {
            tvLatestNotification.setText(R.string.no_notification);
            notificationContainer.setVisibility(View.GONE);
        }
        // The view updates above run even when the fragment is detached; only the load below needs
        // an activity.
        if (getActivity() == null)
            return;
        //load when nothing is stored on first open, or when the last load is over two minutes old
        if ((latestNotification == null && firstTimeOpen) || (System.currentTimeMillis() - lastUpdate) > 2 * 60 * 1000) {
            // The time is stamped before the task starts, so further calls within the window do
            // not start another load.
            lastUpdate = System.currentTimeMillis();
            loadNotificationTask = new LoadUnreadNotificationTask(getActivity());
            loadNotificationTask.setOnLoadNotificationListener(this);
            loadNotificationTask.execute();
            Log.i("Notification", "load unread notifications");
        }
    }

    @Override
    public void update() {
        try {
            // Forwards update() to the nested QuestionnairesFragment found by id. Any exception,
            // such as a failed cast, is printed and swallowed.
            QuestionnairesFragment fm = (QuestionnairesFragment) getChildFragmentManager().findFragmentById(R.id.questionnairesFragment);
            if(fm != null){
                fm.update();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onCompleted(List<Notification> notifications, Exception error) {
        if (error == null) {
            // A successful load re-reads the store with false. Because lastUpdate was just set,
            // this does not start another load, so there is no loop.
            checkLatestNotification(false);
        }
    }

    private void showNotification(Notification notification) {
        notificationContainer.setVisibility(View.VISIBLE);
        // The HTML is turned into spans, and each URLSpan is swapped for a ClickableSpan that
        // opens the link through Util.openUrl. LinkMovementMethod is needed for the spans to
        // receive taps.
        CharSequence sequence = Html.fromHtml(notification.content);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        tvLatestNotification.setText(strBuilder);
        tvLatestNotification.setMovementMethod(LinkMovementMethod.getInstance());

        // An empty or null icon falls back to the bell drawable.
        if(TextUtils.isEmpty(notification.icon)){
            imgNotificationIcon.setImageResource(R.drawable.ic_bell);
        }else{
            ImageUtil.loadImage(imgNotificationIcon,notification.icon);
        }
        // Old buttons are removed first, so repeated checks rebuild the row instead of adding to
        // it.
        buttonContainer.removeAllViews();
        JsonArray buttons = notification.getButtons();
        if(buttons != null && buttons.size() > 0){
            buttonContainer.setVisibility(View.VISIBLE);
            for(int i=0;i<buttons.size();i++){
                JsonObject btnJson = buttons.get(i).getAsJsonObject();
                Button button = createButton(btnJson);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        getResources().getDimensionPixelOffset(R.dimen.notification_button_height));
                // The margin is 24 raw pixels, not a dimension resource.
                params.rightMargin = 24;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ViewCaseActivity.class);
                        // The URL was stored as the button's tag in createButton and is read back
                        // here for ViewCaseActivity.
                        intent.putExtra("url", v.getTag().toString());
                        getActivity().startActivity(intent);
                    }
                });
                buttonContainer.addView(button,params);
            }
        }else{
            buttonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Each button object must hold "name", "url" and "css" string members. The css value matches
     * "btn-success" or "btn-danger" ignoring case; anything else falls back to btn_primary. For
     * example, "BTN-DANGER" gives btn_danger and "btn-info" gives btn_primary.
     */
    private Button createButton(JsonObject btnJson) {
        Context context = getContext();
        Button button = new Button(context);
        button.setText(btnJson.get("name").getAsString());
        button.setTextColor(ContextCompat.getColor(context, R.color.white));
        button.setAllCaps(false);
        button.setPadding(12,0,12,0);
        button.setTag(btnJson.get("url").getAsString());

        String type = btnJson.get("css").getAsString();
        int color;
        if("btn-success".equalsIgnoreCase(type)){
            color = R.color.btn_success;
        }else if("btn-danger".equalsIgnoreCase(type)){
            color = R.color.btn_danger;
        }else{
            color = R.color.btn_primary;
        }
        button.setBackgroundColor(ContextCompat.getColor(context, color));
        return button;
    }

    /**
     * The new span copies the original's start, end and flags, and the URLSpan is then removed, so
     * only the custom handler reacts to a tap.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = span.getURL();
                Util.openUrl(widget.getContext(), url);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
}
