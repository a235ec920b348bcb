/*
 * Shows the signed-in user's procedures as a grid of tappable icons, three per row. The icon list
 * comes from fragment arguments when a group folder was opened, and otherwise from getData, which
 * reads the locally stored user, groups, procedures and questionnaire groups. A tap on a folder
 * opens a nested instance of this fragment carrying the folder's sub-icons; any other tap hands
 * the id to openQuestionnaire. Pull-to-refresh runs a SynchronizeTask, and its completion redraws
 * the grid through update. The sync task is cancelled when the view is destroyed.
 */
package com.ralbelor.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralbelor.R;
import com.ralbelor.activity.QuestionnairesActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.auth.SynchronizeTask;
import com.ralbelor.db.model.Group;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.QuestionnaireGroup;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserGroup;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.ImageUtil;
import com.dalverex.TaskComplete;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionnairesFragment extends BaseFragment implements TaskComplete.OnTaskCompleted {
    /**
     * Bundle key under which a nested instance receives a folder's sub-icon list.
     */
    private static final String BUNDLE_KEY_ICONS = "BUNDLE_KEY_ICONS";
    /**
     * Minimum gap in milliseconds between two accepted taps in startProcess.
     */
    private static final int TIME_LOCK_CLICK = 500;

    /**
     * One grid cell: a procedure built with the first constructor, or a group folder built with
     * the second, with isGroup true and its procedures in subs. Serializable so that a list of
     * them can be put in a Bundle.
     */
    public static class Icon implements Serializable {
        public long id;
        public String image;
        public String title;
        public String tooltip;
        public boolean isRelease;
        public String notificationMessage;
        public String code;
        public boolean isGroup;
        /**
         * Filled only for folder icons in getData and left null otherwise; startProcess opens a
         * folder only when this is non-null.
         */
        ArrayList<Icon> subs;

        public Icon(long id, String image, String title, String tooltip, boolean isRelease, String message, String code) {
            this.id = id;
            this.image = image;
            this.title = title;
            this.tooltip = tooltip;
            this.isRelease = isRelease;
            this.notificationMessage = message;
            this.code = code;
        }

        /**
         * Folder form: tooltip stays null, so setUpIconView hides the folder's tooltip button.
         */
        public Icon(long id, String image, String title, boolean isGroup, String code) {
            this.id = id;
            this.image = image;
            this.title = title;
            this.isGroup = isGroup;
            this.code = code;
        }
    }

    protected LinearLayout mLayout;
    /**
     * Backs the grid; click listeners look up entries by index when tapped, so any new list must
     * be followed by setUpIconView.
     */
    protected List<Icon> mIcons;
    private View mView;
    private Activity mActivity;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Time of the last accepted tap, updated only when a tap passes the debounce check.
     */
    private long lastClicked;
    private SynchronizeTask mSyncTask;
    /**
     * Non-null only while a grid click is handled, so startProcess can match a folder by identity
     * even when a procedure has the same id.
     */
    protected Icon mTappedIcon;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used to inflate rows and to build the sync task; setUpIconView does nothing while it is
        // null.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_questionnaires, container, false);

        mLayout = mView.findViewById(R.id.layout_questionnaires);
        refreshLayout = mView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // The spinner shown by this gesture is turned off in onTaskCompleted.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared so a recreated view reloads from arguments or the database instead of reusing
        // the old list.
        mIcons = null;
        if (getArguments() != null) {
            // Present when startProcess opened this instance for a folder; if arguments exist
            // without this key, the value is null and getData runs.
            mIcons = (List<Icon>) getArguments().getSerializable(BUNDLE_KEY_ICONS);
            TrackingHelper.trackScreen("Group Questionnaire", QuestionnairesFragment.class);
        }
        if (mIcons == null) {
            getData();
        }
        setUpIconView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a running sync so its completion does not touch refreshLayout after the view is
        // gone.
        stopSyncTask();
    }

    private void refresh() {
        stopSyncTask();
        // Credentials are read from the host activity's intent extras, and this fragment is passed
        // as the completion listener.
        mSyncTask = new SynchronizeTask(mActivity, mActivity.getIntent().getExtras().getString("ralbelor.Username"), mActivity.getIntent().getExtras().getString("ralbelor.Password"), this);
        mSyncTask.executeInParallel();
        mSyncTask.detach();
    }

    private void stopSyncTask() {
        if (ActivityUtil.isTaskRunning(mSyncTask)) {
            // The listener is set to null before cancelling so a cancelled run is not reported to
            // this fragment.
            mSyncTask.setTaskCompleted(null);
            mSyncTask.cancel(true);
        }
    }

    /**
     * Rebuilds mIcons. If the user's groups have questionnaire groups, those with an icon become
     * folders and the rest list their procedures flat, with folders after all flat entries.
     * Example: group A with an icon and procedures 1 and 2, group B without one and procedure 3,
     * gives [3, folder A{1,2}]. When questionnaire groups exist, procedures whose groupId matches
     * none of them are not shown.
     */
    private void getData() {
        if (getActivity() == null) {
            return;
        }

        String username = ContextUtil.getPrefsString(getActivity(), "ralbelor.Preferences.username", "prefs_username");
        // A fresh list is set even when no user is found, so the grid then shows nothing.
        mIcons = new ArrayList<>();


        User user = User.getByUsernameOrEmail(username);
        if (user != null) {

            List<Group> userGroups = UserGroup.getGroups(user.userId);
            List<ProcedureModel> questions = ProcedureModel.getByGroups(userGroups);

            if (questions != null && !questions.isEmpty()) {
                List<QuestionnaireGroup> parentGroups = QuestionnaireGroup.getByGroups(userGroups);
                if (parentGroups != null && !parentGroups.isEmpty()) {
                    // Groups with an icon become folders holding their procedures; the rest are listed flat
                    List<Icon> parentIcons = new ArrayList<>();
                    for (QuestionnaireGroup parentGroup : parentGroups) {
                        // An icon holding the text "null" counts as no icon.
                        if (!TextUtils.isEmpty(parentGroup.icon) && !"null".equalsIgnoreCase(parentGroup.icon)) {
                            Icon parentIcon = new Icon(parentGroup.groupId, parentGroup.icon, parentGroup.getName(), true, null);
                            parentIcons.add(parentIcon);
                            ArrayList<Icon> subIcons = new ArrayList<>();
                            // Matches are removed after the loop rather than during it, which
                            // would throw ConcurrentModificationException. If two icon groups
                            // share a groupId, the second one gets an empty folder.
                            List<ProcedureModel> toRemove = new ArrayList<>();
                            for (ProcedureModel question : questions) {
                                if (question.groupId == parentGroup.groupId) {
                                    int id = question.procedureId;
                                    String image = question.icon;
                                    String title = question.getTitle();
                                    // Hidden procedures and those whose icon is the text "null"
                                    // get no cell.
                                    if (!question.hidden && !image.equals("null")) {
                                        subIcons.add(new Icon(id, image, title, question.tooltip, question.isRelease, question.notificationMessage, question.code));
                                    }
                                    // Removed even when no cell was made, so the procedure cannot
                                    // appear in the flat list either.
                                    toRemove.add(question);
                                }
                            }
                            parentIcon.subs = subIcons;
                            for (ProcedureModel r : toRemove) {
                                questions.remove(r);
                            }
                        }
                    }

                    // The second pass lists procedures of groups without an icon, in group order,
                    // then procedure order.
                    for (QuestionnaireGroup parentGroup : parentGroups) {
                        if (TextUtils.isEmpty(parentGroup.icon) || "null".equalsIgnoreCase(parentGroup.icon)) {
                            for (ProcedureModel question : questions) {
                                if (question.groupId == parentGroup.groupId) {
                                    int id = question.procedureId;
                                    String image = question.icon;
                                    String title = question.getTitle();
                                    if (!question.hidden && !image.equals("null")) {
                                        mIcons.add(new Icon(id, image, title, question.tooltip, question.isRelease, question.notificationMessage, question.code));
                                    }
                                }
                            }
                        }
                    }
                    mIcons.addAll(parentIcons);
                } else {
                    // With no questionnaire groups, every visible procedure is listed flat
                    // whatever its groupId.
                    for (ProcedureModel question : questions) {
                        int id = question.procedureId;
                        String image = question.icon;
                        String title = question.getTitle();
                        if (!question.hidden && !image.equals("null")) {
                            mIcons.add(new Icon(id, image, title, question.tooltip, question.isRelease, question.notificationMessage, question.code));
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays the icons out three to a row, starting a new row whenever the index is a multiple of 3.
     * Example: 7 icons give three rows, and only the first slot of the last row is made visible
     * here.
     */
    protected void setUpIconView() {
        if (mActivity == null) {
            return;
        }

        // Cleared first so a repeated call from update does not add duplicate rows.
        mLayout.removeAllViews();
        ImageView ivIcon1 = null;
        ImageView ivIcon2 = null;
        ImageView ivIcon3 = null;
        TextView tvTitle1 = null;
        TextView tvTitle2 = null;
        TextView tvTitle3 = null;
        ImageView tooltip1 = null;
        ImageView tooltip2 = null;
        ImageView tooltip3 = null;
        View row = null;
        int colum = 0;
        for (int i = 0; i < mIcons.size(); i++) {
            if (i % 3 == 0) {
                row = mActivity.getLayoutInflater().inflate(R.layout.row_questionnaires, mLayout, false);
                ivIcon1 = row.findViewById(R.id.icon1);
                ivIcon2 = row.findViewById(R.id.icon2);
                ivIcon3 = row.findViewById(R.id.icon3);

                tvTitle1 = row.findViewById(R.id.title1);
                tvTitle2 = row.findViewById(R.id.title2);
                tvTitle3 = row.findViewById(R.id.title3);

                tooltip1 = row.findViewById(R.id.tooltip1);
                tooltip2 = row.findViewById(R.id.tooltip2);
                tooltip3 = row.findViewById(R.id.tooltip3);

                mLayout.addView(row);
                colum = 0;
            }

            // The column picks which of the row's three slots this icon fills.
            ImageView icon = colum == 0 ? ivIcon1 : colum == 1 ? ivIcon2 : ivIcon3;
            TextView tvTitle = colum == 0 ? tvTitle1 : colum == 1 ? tvTitle2 : tvTitle3;
            ImageView tooltip = colum == 0 ? tooltip1 : colum == 1 ? tooltip2 : tooltip3;
            View view = row.findViewById(colum == 0 ? R.id.icon_layout_1 : colum == 1 ? R.id.icon_layout_2 : R.id.icon_layout_3);
            view.setVisibility(View.VISIBLE);

            // Only the index is captured, so a tap reads whatever mIcons holds at that moment.
            final int current = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set around the call so startProcess matches a folder by this exact object,
                    // then cleared.
                    mTappedIcon = mIcons.get(current);
                    startProcess(mIcons.get(current).id, mIcons.get(current).title, mIcons.get(current).code);
                    mTappedIcon = null;
                }
            });

            tooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tooltip closes on any touch, which it consumes, or after 30000 ms.
                    Tooltip.make(getContext(), new Tooltip.Builder()
                            .withStyleId(R.style.ToolTipStyle)
                            .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 30000L)
                            .anchor(view, Tooltip.Gravity.BOTTOM)
                            .text(mIcons.get(current).tooltip)
                            .withArrow(true)
                            .withOverlay(false)
                            .maxWidth(getResources(), R.dimen.tooltip_max_width)
                            .build())
                            .show();
                }
            });

            tvTitle.setText(mIcons.get(i).title);
            // The button is shown only for non-empty tooltip text, so folders never show it.
            if (!TextUtils.isEmpty(mIcons.get(i).tooltip)) {
                tooltip.setVisibility(View.VISIBLE);
            } else {
                tooltip.setVisibility(View.GONE);
            }

            ImageUtil.loadImage(icon, mIcons.get(i).image);

            colum++;
        }
    }

    @Override
    public void update() {
        if (getArguments() == null || getArguments().getSerializable(BUNDLE_KEY_ICONS) == null) {
            getData();
        }
        setUpIconView();
    }

    /**
     * Ignores taps that come too soon after the last one, logs the selection, then opens a folder
     * or a questionnaire.
     */
    protected void startProcess(long id, String name, String code) {
        // Example: last accepted tap at 1000 ms and this one at 1300 ms gives 300 < 500, so it is
        // dropped.
        if (System.currentTimeMillis() - lastClicked < TIME_LOCK_CLICK) {
            return;
        }

        TrackingHelper.trackEvent("select_content",
                new Pair<>("content_type", "questionnaire"),
                new Pair<>("item_id", String.valueOf(id)),
                new Pair<>("item_name", name));

        lastClicked = System.currentTimeMillis();

        for (Icon icon : mIcons) {
            // When called outside a grid tap, mTappedIcon is null and the first folder with this
            // id wins.
            if (icon.id == id && icon.isGroup && icon.subs != null && (mTappedIcon == null || mTappedIcon == icon)) {
                QuestionnairesFragment fragment = new QuestionnairesFragment();
                Bundle arguments = new Bundle();
                // The nested instance finds this list in its arguments and skips getData.
                arguments.putSerializable(BUNDLE_KEY_ICONS, icon.subs);
                fragment.setArguments(arguments);
                // Host activities of other types show nothing, but the method still returns
                // without opening a questionnaire.
                if (getActivity() instanceof BaseHomeActivity) {
                    ((BaseHomeActivity) getActivity()).showOverlayFragment(fragment);
                } else if (getActivity() instanceof QuestionnairesActivity) {
                    ((QuestionnairesActivity) getActivity()).showOverlayFragment(fragment);
                }
                return;
            }
        }

        // No folder matched, so the id is treated as a questionnaire id.
        openQuestionnaire(id);
    }

    /**
     * Pairs a questionnaire id with its name; toString returns only the name.
     */
    static class Questionnaire {
        public int id;
        public String name;

        Questionnaire(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public void onTaskCompleted() {
        refreshLayout.setRefreshing(false);

        if (!(getActivity() instanceof BaseHomeActivity) || !((BaseHomeActivity) getActivity()).checkUpdateTabs()) {
            update();
        }
    }

}
