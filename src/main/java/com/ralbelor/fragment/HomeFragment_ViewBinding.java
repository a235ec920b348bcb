/*
 * Fills HomeFragment's four view fields by id. It attaches debounced click listeners to the
 * notification container and the text view, and both listeners call onLatestNotificationClick. The
 * two clickable views are also kept in their own fields, so unbind can remove their listeners
 * after the target's fields are cleared. unbind can run only once.
 */
package com.ralbelor.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class HomeFragment_ViewBinding<T extends HomeFragment> implements Unbinder {
  protected T target;

  private View notificationContainerView;
  private View tvLatestNotificationView;

  public HomeFragment_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // The quoted description goes into the error message if the required view is missing.
    view = finder.findRequiredView(source, R.id.notificationContainer, "field 'notificationContainer' and method 'onLatestNotificationClick'");
    target.notificationContainer = view;
    notificationContainerView = view;
    // DebouncingOnClickListener is ButterKnife's listener that skips clicks arriving before the
    // previous one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLatestNotificationClick();
      }
    });
    view = finder.findRequiredView(source, R.id.tvLatestNotification, "field 'tvLatestNotification' and method 'onLatestNotificationClick'");
    // castView checks that the view is a TextView before it is assigned, and reports the field
    // name if it is not.
    target.tvLatestNotification = finder.castView(view, R.id.tvLatestNotification, "field 'tvLatestNotification'", TextView.class);
    tvLatestNotificationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLatestNotificationClick();
      }
    });
    target.imgNotificationIcon = finder.findRequiredViewAsType(source, R.id.imgNotificationIcon, "field 'imgNotificationIcon'", ImageView.class);
    target.buttonContainer = finder.findRequiredViewAsType(source, R.id.buttonContainer, "field 'buttonContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is set to null at the end of unbind, so a second call ends here with an
    // exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.notificationContainer = null;
    target.tvLatestNotification = null;
    target.imgNotificationIcon = null;
    target.buttonContainer = null;

    // The listeners are removed through the kept references, because the target's own fields are
    // already null by this point.
    notificationContainerView.setOnClickListener(null);
    notificationContainerView = null;
    tvLatestNotificationView.setOnClickListener(null);
    tvLatestNotificationView = null;

    this.target = null;
  }
}
