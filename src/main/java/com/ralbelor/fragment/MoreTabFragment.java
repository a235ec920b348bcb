/*
 * Shows a list of extra tabs and, when one is tapped, builds that tab's fragment and places it in
 * a container that is then made visible. newInstance stores the title and tab list in the
 * arguments, and onViewCreated binds the views, reads the arguments back and wires the list
 * clicks. currentTab and childFragment record what is open: the click handler and showChildTab set
 * them, hideChildTab clears both and hides the container, and getTitle falls back to the
 * fragment's own title when no tab is open.
 */
package com.ralbelor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.activity.base.BaseHomeActivity.TabInfo;
import com.ralbelor.adapter.TabItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class MoreTabFragment extends BaseFragment {
    private static final String TABS = "tabs";
    private static final String TITLE = "title";

    @BindView(R.id.lvItems)
    ListView lvItems;
    @BindView(R.id.fltContainer)
    FrameLayout fltContainer;

    private List<TabInfo> tabs;
    private Fragment childFragment;
    private TabInfo currentTab;
    private String title;

    /**
     * The tab list is stored as a Serializable, so each TabInfo must be serializable for the
     * arguments to be saved.
     */
    @SuppressWarnings("unchecked")
    public static MoreTabFragment newInstance(String title, ArrayList<TabInfo> tabList) {
        Bundle args = new Bundle();
        args.putSerializable(TABS, tabList);
        args.putString(TITLE, title);
        MoreTabFragment fragment = new MoreTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_more, container, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // The cast is unchecked; the arguments hold the ArrayList given to newInstance.
        tabs = (List<BaseHomeActivity.TabInfo>) getArguments().getSerializable(TABS);
        title = getArguments().getString(TITLE);
        lvItems.setAdapter(new TabItemAdapter(getActivity(), tabs));
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tab's fragment is created from its class name with the tab's own arguments,
                // and the activity title changes only when the host is a BaseHomeActivity.
                currentTab = tabs.get(position);
                if (getActivity() instanceof BaseHomeActivity) {
                    ((BaseHomeActivity) getActivity()).setActionBarTitle(currentTab.title);
                }
                showChildTab(Fragment.instantiate(getActivity(), currentTab.fragmentClass.getName(), currentTab.args));
            }
        });
        // After recreation, the child fragment manager may already hold the restored child, so it
        // is taken from the container and the container is shown again; currentTab is not
        // restored, so getTitle then returns the fragment's own title.
        if (!getChildFragmentManager().getFragments().isEmpty()) {
            childFragment = getChildFragmentManager().findFragmentById(R.id.fltContainer);
            fltContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showChildTab(Fragment fragment) {
        this.childFragment = fragment;
        fltContainer.setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets the swap run even after state was saved, but the change can
        // then be lost when state is restored.
        getChildFragmentManager().beginTransaction().replace(R.id.fltContainer, childFragment).commitAllowingStateLoss();
        if (childFragment instanceof ChatFragment) {
            // Chat doesn't load itself (autoLoad() is false): as on the bar, it loads when it is shown.
            getChildFragmentManager().executePendingTransactions();
            ((ChatFragment) childFragment).loadBaseUrl(false);
        }
        // The icon comes from currentTab, which the click handler sets before calling this method.
        if (currentTab != null && getActivity() instanceof BaseHomeActivity) {
            ((BaseHomeActivity) getActivity()).setActionBarIcon(currentTab.icon);
        }
    }

    public void hideChildTab() {
        if (childFragment != null) {
            // Nothing is removed when no child is shown, and fltContainer is checked because it is
            // null before the views are bound.
            getChildFragmentManager().beginTransaction().remove(childFragment).commitAllowingStateLoss();
            childFragment = null;
        }
        if (fltContainer != null) {
            fltContainer.setVisibility(View.GONE);
        }
        currentTab = null;
    }

    public String getTitle() {
        // Returns the open tab's title, or else the title passed to newInstance.
        if (currentTab != null) return currentTab.title;
        return title;
    }

    public TabInfo getCurrentTab() {
        return currentTab;
    }
}
