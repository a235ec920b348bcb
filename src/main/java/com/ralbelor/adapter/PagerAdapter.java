package com.ralbelor.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of fixed fragments, each with its title. The lists are kept as given, so a page's
 * position is its index in them.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private List<String> titles;

    public PagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Pages beyond the titles given have no title.
        if (titles != null && position >= 0 && position < titles.size()) {
            return titles.get(position);
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return fragments;
    }
}
