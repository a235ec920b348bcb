/*
 * Fills HelpFragment's tabLayout and viewPager fields by looking up their ids in the source and
 * casting them to the field types. findRequiredViewAsType fails with the quoted field name if a
 * view is missing. unbind clears both fields and the target, so it can run only once.
 */
package com.ralbelor.fragment;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.ralbelor.clickdermplus.R;
import com.ralbelor.view.smarttablayout.SmartTabLayout;

public class HelpFragment_ViewBinding<T extends HelpFragment> implements Unbinder {
  protected T target;

  public HelpFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.tabLayout = finder.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", SmartTabLayout.class);
    target.viewPager = finder.findRequiredViewAsType(source, com.ralbelor.R.id.viewPager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is set to null at the end of unbind, so a second call ends here with an
    // exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tabLayout = null;
    target.viewPager = null;

    this.target = null;
  }
}
