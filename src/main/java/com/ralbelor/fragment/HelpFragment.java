/*
 * Shows three tabs (about, FAQ, contact), and each tab is a WebViewFragment loaded from a URL
 * string resource. The titles list and the URLs list are parallel: the entry at index i in one
 * matches the entry at index i in the other. ButterKnife fills tabLayout and viewPager before the
 * pager is set up, and the tab strip is then attached to the pager.
 */
package com.ralbelor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.ralbelor.R;
import com.ralbelor.view.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends BaseFragment {
    SmartTabLayout tabLayout;
    ViewPager viewPager;

    /**
     * getCount comes from urls while getPageTitle reads titles, so both lists must have the same
     * length and order.
     */
    static class PageAdapter extends FragmentPagerAdapter {
        private List<String> titles;
        private List<String> urls;

        public PageAdapter(FragmentManager fm, List<String> titles, List<String> urls) {
            super(fm);
            this.titles = titles;
            this.urls = urls;
        }

        @Override
        public Fragment getItem(int position) {
            String url = urls.get(position);
            // A new web fragment is created per position. FragmentPagerAdapter keeps the created
            // pages in the given FragmentManager and reuses them.
            return WebViewFragment.newInstance(url);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return urls.size();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first, because viewPager and tabLayout are still null until
        // ButterKnife fills them.
        ButterKnife.bind(this, view);

        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.about_title));
        titles.add(getString(R.string.faq));
        titles.add(getString(R.string.login_contact));

        List<String> urls = new ArrayList<>();
        urls.add(getString(R.string.info_url));
        urls.add(getString(R.string.faq_url));
        urls.add(getString(R.string.contact_url));

        // The child fragment manager nests the page fragments inside this fragment's lifecycle.
        PageAdapter adapter = new PageAdapter(getChildFragmentManager(), titles, urls);
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 3 keeps every page alive, so switching tabs does not reload
        // the web pages.
        viewPager.setOffscreenPageLimit(3);
        // The tab strip is attached after setAdapter, so it can read the titles from getPageTitle.
        tabLayout.setViewPager(viewPager);
    }
}
