/*
 * Turns a loaded procedure into a tabbed questionnaire that cannot be swiped, and collects its
 * answers for saving or upload. Once loading ends, initView walks the procedure's pages starting
 * from its first id. It numbers every page in mQuestionnaires and groups visible ones into tabs in
 * mQuestionnaireTabs, then builds one pager fragment per tab. A forward tab click goes through
 * only when the current tab accepts the move. Answers, patient and event data are read back from
 * every numbered page in index order, and intents that capture or pick media first request the
 * runtime permissions they need.
 */
package com.ralbelor.fragment.questionnaire;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.adapter.PagerAdapter;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.Patient;
import com.ralbelor.fragment.QuestionnaireTabFragment;
import com.ralbelor.model.Procedure;
import com.ralbelor.procedure.PageElement;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.procedure.ProcedurePage;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.view.CustomViewPager;
import com.ralbelor.view.smarttablayout.SmartTabLayout;
import com.dalverex.OnActivityResultListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireFragment extends BaseQuestionnaireFragment implements View.OnClickListener, ViewPager.OnPageChangeListener, SmartTabLayout.OnTabClickListener {
    /**
     * Marks the end of the page walk in initView; once mCurrentPageId holds this value, the loop
     * stops.
     */
    public static final int PAGE_SUBMISSION = 100000000;
    private static final String TAG = "QuestionnaireFragment";
    /**
     * Maps a running index 0..n-1 to every page visited, hidden ones included, so the readers
     * below can iterate by index.
     */
    private LinkedHashMap<Integer, ProcedurePage> mQuestionnaires = new LinkedHashMap<Integer, ProcedurePage>();
    /**
     * Maps each tab key to the pages it shows. The map keeps insertion order, which is also the
     * tab order and the order of titles.
     */
    private LinkedHashMap<String, LinkedHashMap<Integer, ProcedurePage>> mQuestionnaireTabs = new LinkedHashMap<String, LinkedHashMap<Integer, ProcedurePage>>();
    /**
     * Holds the next index to give a page during the walk in initView.
     */
    private int count;
    protected CustomViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    protected SmartTabLayout viewPagerTab;
    /**
     * Holds the pager position last selected, or -1 before any selection, so the first
     * onPageSelected has no tab to leave.
     */
    private int currentPage = -1;
    /**
     * Holds one title per tab, in the same order as mQuestionnaireTabs.
     */
    private List<String> titles;
    /**
     * Holds the launch that is waiting on a permission answer. A newer request replaces it, so
     * only one waits at a time.
     */
    private Runnable pendingTakeImageAction;


    public static QuestionnaireFragment newInstance(Bundle args) {
        QuestionnaireFragment fragment = new QuestionnaireFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = view.findViewById(R.id.viewpager);
        viewPagerTab = view.findViewById(R.id.viewpagertab);
    }

    @Override
    protected void onLoadDataCompleted() {
        super.onLoadDataCompleted();
        // The view is built only after loading ends, because initView reads mProcedure.
        initView();
    }

    protected void initView() {
        boolean skip;
        ProcedurePage pageElement;
        count = 0;
        titles = new ArrayList<String>();
        // The first pass uses the procedure's first id. Each later pass takes the page that
        // follows, in the pages array, the one stored at count - 1.
        while (mCurrentPageId != PAGE_SUBMISSION) {
            skip = true;
            if (count == 0 && mProcedure.getPageCount() > 0) {
                mCurrentPageId = mProcedure.getFirstId();
                initTabViews(mProcedure.getPage(mCurrentPageId));
            } else {
                pageElement = nextPage(mQuestionnaires.get(count - 1));
                if (pageElement == null) {
                    // When no page follows, the sentinel ends the loop. The skip flag stays false,
                    // so count still equals the number of pages stored.
                    mCurrentPageId = PAGE_SUBMISSION;
                    skip = false;
                } else {
                    mCurrentPageId = pageElement.element.id;
                    initTabViews(pageElement);
                }
            }
            if (skip) {
                count++;
            }
        }

        // The pager needs the finished tab map and titles, so it must be built after the walk.
        initViewPager();
        calculateFormula();
    }

    /**
     * Records a page under the current index and places it in a tab. For example, if page 0 is a
     * page element with section "A" and id 5, it opens tab "A5" with title "A". A visible question
     * at index 1 then joins tab "A5", whatever its own section.
     */
    private void initTabViews(ProcedurePage page) {
        mQuestionnaires.put(count, page);
        if (page.element instanceof PageElement) {
            LinkedHashMap<Integer, ProcedurePage> fragments = new LinkedHashMap<Integer, ProcedurePage>();
            fragments.put(count, page);
            mQuestionnaireTabs.put(page.element.getSection() + page.element.id, fragments);
            titles.add(page.element.getSection());
        } else if (!page.element.isHidden() && !page.element.removeInProfile) {
            // A question's own section names a tab only when no tab exists yet.
            if (mQuestionnaireTabs.size() == 0) {
                LinkedHashMap<Integer, ProcedurePage> fragments = new LinkedHashMap<Integer, ProcedurePage>();
                mQuestionnaireTabs.put(page.element.getSection(), fragments);
                titles.add(page.element.getSection());
            }
            if (getLast(mQuestionnaireTabs) == null) {
                LinkedHashMap<Integer, ProcedurePage> fragments = new LinkedHashMap<Integer, ProcedurePage>();
                fragments.put(count, page);
                mQuestionnaireTabs.put(page.element.getSection(), fragments);
            }
            // Each visible question is appended to the tab created last.
            getLast(mQuestionnaireTabs).getValue().put(count, page);
        }
    }

    /**
     * Walks the whole entry set and returns the last entry, or null for an empty map.
     */
    public <K, V> Map.Entry<K, V> getLast(LinkedHashMap<K, V> linkedHashMap) {
        Map.Entry<K, V> entry = null;
        for (Map.Entry<K, V> elem : linkedHashMap.entrySet()) {
            entry = elem;
        }
        return entry;
    }

    /**
     * Subclasses override this to supply their own tab fragment type.
     */
    protected QuestionnaireTabFragment getTabFragment(String section, int page, boolean canNext) {
        return QuestionnaireTabFragment.newInstance(section, page, canNext, isUploadOnly, isInstruction);
    }

    private void initViewPager() {
        // Tabs restored after recreation were built before the pages and are not in the list made
        // below, so they are removed and the pager shows the list's tabs.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment restored : getChildFragmentManager().getFragments()) {
            if (restored instanceof QuestionnaireTabFragment) {
                transaction.remove(restored);
            }
        }
        transaction.commitNow();
        int index = 0;
        List<Fragment> questionnaireTabFragments = new ArrayList<Fragment>(mQuestionnaireTabs.size());
        for (Map.Entry<String, LinkedHashMap<Integer, ProcedurePage>> entry : mQuestionnaireTabs.entrySet()) {
            // Every tab except the last may move on. With three tabs, canNext is true, true,
            // false.
            questionnaireTabFragments.add(getTabFragment(entry.getKey(), index, index < mQuestionnaireTabs.size() - 1));
            index++;
        }
        try {
            // If building with the child manager throws, the adapter is built with the parent
            // fragment manager instead.
            mPagerAdapter = new PagerAdapter(getChildFragmentManager(), questionnaireTabFragments, titles);
        } catch (Exception e) {
            mPagerAdapter = new PagerAdapter(getFragmentManager(), questionnaireTabFragments, titles);
        }
        mViewPager.setAdapter(mPagerAdapter);
        // Setting the limit to the tab count keeps every tab fragment alive, so getItem can reach
        // any tab for validation and countdowns.
        mViewPager.setOffscreenPageLimit(mQuestionnaireTabs.size());
        // Swiping is off, so moving between tabs happens only through tab clicks or the navigation
        // methods.
        mViewPager.setPagingEnabled(false);
        mViewPager.setOnPageChangeListener(this);
        // The tab strip is shown and bound only when there is more than one tab, but the click
        // listener is set in every case.
        if (mQuestionnaireTabs.size() > 1) {
            viewPagerTab.setVisibility(View.VISIBLE);
            viewPagerTab.setViewPager(mViewPager);
        }
        viewPagerTab.setOnTabClickListener(this);
    }

    @Override
    public boolean onTabClicked(int position) {
        // A tab titled "<empty>" cannot be selected.
        if (titles.get(position).equals("<empty>")) {
            return false;
        }
        // This local value, not the currentPage field, is the tab being left.
        int currentPage = mViewPager.getCurrentItem();
        // Moving back, or staying on the same tab, is always allowed. A forward move is allowed
        // only when the current tab's onNextClick(true) returns true.
        return position <= currentPage || ((QuestionnaireTabFragment) (mPagerAdapter.getItem(currentPage))).onNextClick(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.procedure_done_upload:
                requestPassword(false);
                break;
            case R.id.procedure_done_draft:
                requestPassword(true);
                break;
            case R.id.procedure_done_discard:
                showConfirmDiscardDialog();
                break;
            case R.id.action_bar_back_layout:
                onBackPressed();
                break;
        }
    }

    public void onNavClick(int position) {
        if (mViewPager.getAdapter() != null && position < mViewPager.getAdapter().getCount()) {
            if (viewPagerTab.getTabVisibility(position) == View.GONE) {
                // A hidden target is replaced by its neighbour in the direction of travel. From
                // tab 1 to a hidden tab 3 the pager goes to 4; from tab 4 it goes to 2.
                position = mViewPager.getCurrentItem() > position ? position - 1 : position + 1;
            }
            mViewPager.setCurrentItem(position);
        }
    }


    @Override
    public void startActivityForResult(final Intent data, final int requestCode) {
        Runnable pendingAction = new Runnable() {
            @Override
            public void run() {
                int questionId = data.getIntExtra("questionId", -1);
                if (questionId != -1) {
                    // The question id is stored under the request code, so onActivityResult can
                    // hand the result back to that question. The extra is removed before launch.
                    mPendingActivityResults.put(requestCode, questionId);
                    data.removeExtra("questionId");
                }
                QuestionnaireFragment.super.startActivityForResult(data, requestCode);
            }
        };

        // Image capture needs both camera and storage permission. If either is missing, the launch
        // waits, runs once they are granted and is dropped if they are denied.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction()) && (ActivityCompat.checkSelfPermission(ClickApplication.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(ClickApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            pendingTakeImageAction = pendingAction;
            TedPermission.with(getActivity())
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            if (pendingTakeImageAction != null) {
                                pendingTakeImageAction.run();
                                pendingTakeImageAction = null;
                            }
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            pendingTakeImageAction = null;
                        }
                    })
                    .setDeniedMessage(R.string.camera_permission_denied_message)
                    .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
            return;
        }

        // Picking content needs only storage permission.
        if (Intent.ACTION_GET_CONTENT.equals(data.getAction()) && ActivityCompat.checkSelfPermission(ClickApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingTakeImageAction = pendingAction;
            TedPermission.with(getActivity())
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            if (pendingTakeImageAction != null) {
                                pendingTakeImageAction.run();
                                pendingTakeImageAction = null;
                            }
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            pendingTakeImageAction = null;
                        }
                    })
                    .setDeniedMessage(R.string.pick_image_permission_denied_message)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
            return;
        }

        // Video capture needs camera, audio recording and storage permission.
        if (MediaStore.ACTION_VIDEO_CAPTURE.equals(data.getAction()) && (ActivityCompat.checkSelfPermission(ClickApplication.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(ClickApplication.getInstance(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(ClickApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            pendingTakeImageAction = pendingAction;
            TedPermission.with(getActivity())
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            if (pendingTakeImageAction != null) {
                                pendingTakeImageAction.run();
                                pendingTakeImageAction = null;
                            }
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            pendingTakeImageAction = null;
                        }
                    })
                    .setDeniedMessage(R.string.record_video_permission_denied_message)
                    .setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
            return;
        }

        // When nothing is missing, or the action is none of the three, the intent is launched at
        // once.
        pendingAction.run();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Finds the question that started this request and lets its element handle the result.
            // If the lookup, the cast or the handler fails, the error is printed and the result
            // falls through to the default handling.
            int questionId = mPendingActivityResults.get(requestCode);
            ProcedurePage questionnaire = mProcedure.getPage(questionId);
            if (((OnActivityResultListener) questionnaire.element).onActivityResult(getActivity(),
                    requestCode, resultCode, data)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set once the answer page has been passed during a search in nextPage.
     */
    private boolean useNext;

    /**
     * Scans the array and returns the element right after the one that is the same object as
     * answer. For pages [A, B, C], answer B gives C. Answer C, an answer not in the array, or a
     * null array gives null.
     */
    private ProcedurePage nextPage(ProcedurePage[] elements, ProcedurePage answer) {
        if (elements == null) {
            return null;
        }
        for (ProcedurePage element : elements) {
            if (useNext) {
                return element;
            }
            if (element == answer) {
                useNext = true;
            }
        }
        return null;
    }

    private ProcedurePage nextPage(ProcedurePage answer) {
        // Clears the flag before each search so that an earlier scan does not carry over.
        useNext = false;
        return nextPage(mProcedure.pages, answer);
    }

    @Override
    public void requestPassword(boolean draft) {
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            List<Fragment> fragments = ((PagerAdapter) mViewPager.getAdapter()).getFragments();
            // Only the last tab's fragment is checked. If it reports a missing answer, the notice
            // is shown and nothing is submitted. With no adapter, the call does nothing.
            QuestionnaireTabFragment fragment = (QuestionnaireTabFragment) fragments.get(fragments.size() - 1);
            ProcedureElement invalidElement = fragment.validate();
            if (invalidElement != null) {
                fragment.showNotifyRequiredAnswer(invalidElement);
                return;
            }
            super.requestPassword(draft);
        }
    }


    @Override
    protected JSONArray getAnswers(List<ProcedureElement.BundledResource> resources) throws JSONException {
        JSONArray answers = new JSONArray();
        // Indices 0..n-1 match the keys set in initView, so answers follow page order. A failure
        // on one page is printed and skipped, so the other pages' answers are still returned.
        for (int i = 0; i < mQuestionnaires.size(); i++) {
            try {
                ProcedurePage questionnaire = mQuestionnaires.get(i);
                if (questionnaire != null) {
                    questionnaire.injectAnswer(answers, resources);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return answers;
    }

    @Override
    protected Patient getPatientInfo() {
        // Every page writes into one shared Patient object in index order.
        Patient patient = new Patient();
        for (int i = 0; i < mQuestionnaires.size(); i++) {
            try {
                ProcedurePage questionnaire = mQuestionnaires.get(i);
                if (questionnaire != null) {
                    questionnaire.getPatientInfo(patient);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return patient;
    }

    @Override
    protected Event getEventInfo() {
        // Every page adds its fields to one shared map, and the Event is built from that map once
        // the loop ends.
        HashMap<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < mQuestionnaires.size(); i++) {
            try {
                ProcedurePage questionnaire = mQuestionnaires.get(i);
                if (questionnaire != null) {
                    questionnaire.getFields(fields);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Event.fromFields(fields);
    }

    /**
     * The key is a tab key, either a section or a section followed by a page id, and an unknown
     * key gives null.
     */
    public LinkedHashMap<Integer, ProcedurePage> getCurrentQuestionnaireTab(String key) {
        return mQuestionnaireTabs.get(key);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        // The tab being left has its keyboard hidden and its countdown cancelled. The bounds check
        // skips this on the first selection, when currentPage is -1.
        if (currentPage >= 0 && currentPage < mPagerAdapter.getCount()) {
            QuestionnaireTabFragment fragment = (QuestionnaireTabFragment) mPagerAdapter.getItem(currentPage);
            fragment.hideKeyboard(mViewPager);
            if (fragment.isHaveCountDownQuestion()) {
                fragment.cancelCountDown();
            }
        }
        // A countdown on the newly selected tab starts.
        if (i >= 0 && i < mPagerAdapter.getCount()) {
            QuestionnaireTabFragment fragment = (QuestionnaireTabFragment) mPagerAdapter.getItem(i);
            if (fragment.isHaveCountDownQuestion()) {
                fragment.startCountDown();
            }
        }
        currentPage = i;
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void showTab(boolean show, int position) {
        if (viewPagerTab == null) {
            return;
        }
        // The caller's position is one above the tab index.
        position -= 1;
        if (show && viewPagerTab.getTabVisibility(position) != View.VISIBLE) {
            viewPagerTab.setTabVisibility(position, View.VISIBLE);
        } else if (!show && viewPagerTab.getTabVisibility(position) == View.VISIBLE) {
            // Before the target tab is hidden, every other tab is made visible. After that, the
            // target is the only tab hidden. For example, with four tabs, showTab(false, 3) hides
            // tab 2 and shows tabs 0, 1 and 3.
            for (int i = 0; i < viewPagerTab.getTabCount(); i++) {
                if (i != position) {
                    viewPagerTab.setTabVisibility(i, View.VISIBLE);
                }
            }
            viewPagerTab.setTabVisibility(position, View.GONE);
        }
    }

    @Override
    public void goNextQuestion() {
        int position = mViewPager.getCurrentItem() + 1;
        // One hidden tab directly ahead is skipped, and the move happens only if the result is
        // above zero and below the tab count.
        if (viewPagerTab.getTabVisibility(position) == View.GONE) {
            position += 1;
        }
        if (position > 0 && position < mPagerAdapter.getCount()) {
            mViewPager.setCurrentItem(position);
        }
    }

    public void onBackPressed() {
        // Instruction mode closes at once, with no prompt and no result.
        if (isInstruction) {
            getActivity().finish();
            return;
        }

        // Edit mode clears the stored patient and facility ids and returns OK without asking.
        if (isEditMode) {
            ActivityUtil.savePatientId(getActivity(), "");
            ActivityUtil.saveFacilityId(getActivity(), -1);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return;
        }
        // Otherwise the subclass's exit message asks for confirmation. Yes clears the same ids and
        // returns OK; cancel only closes the dialog.
        new AlertDialog.Builder(getActivity()).setIcon(
                android.R.drawable.ic_dialog_alert).setMessage(
                getExitMessage()).setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityUtil.savePatientId(getActivity(), "");
                        ActivityUtil.saveFacilityId(getActivity(), -1);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }).setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public ProcedureElement createCustomQuestionElement(String type, String name, Context context, Procedure procedure, ProcedurePage questionnaire, JSONObject jElement) throws JSONException {
        return null;
    }

    /**
     * This is the default exit prompt, which the creating screens override.
     */
    protected int getExitMessage() {
        return R.string.notify_exit_form;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_questionnaire;
    }
}
