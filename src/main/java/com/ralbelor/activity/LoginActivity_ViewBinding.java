/*
 * Wires LoginActivity's views and click handlers through ButterKnife's Finder. The constructor
 * looks up each view in the source, stores the typed views in the target's fields, and attaches
 * listeners that call the target's handler methods. Required lookups throw when the view is
 * missing, while optional ones leave the field or saved view null. The private View fields keep
 * every view that received a listener so that unbind can detach it later. unbind clears the
 * target's fields and listeners and finally drops the target, so each binding can be unbound once.
 */
package com.ralbelor.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
  /**
   * Held until unbind sets it to null; that null is how unbind recognises a second call.
   */
  protected T target;

  /**
   * Each of these View fields keeps the view a listener was attached to, so unbind can remove it;
   * the optional ones stay null when the layout has no such id.
   */
  private View cbxRememberView;

  private View loginButtonView;

  private View forgotPasswordView;

  private View loginInfoView;

  private View loginHelpView;

  private View loginRegisterView;

  private View loginContactView;

  private View imgScanView;

  public LoginActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    target.edtUsername = finder.findRequiredViewAsType(source, R.id.username, "field 'edtUsername'", EditText.class);
    target.edtPassword = finder.findRequiredViewAsType(source, R.id.password, "field 'edtPassword'", EditText.class);
    target.tvVersion = finder.findRequiredViewAsType(source, R.id.version, "field 'tvVersion'", TextView.class);
    // One lookup serves both the field and the checked-change listener, so the view is found as a
    // plain View and cast separately for the field.
    view = finder.findRequiredView(source, R.id.cbxRemember, "field 'cbxRemember' and method 'cbxRememberChanged'");
    target.cbxRemember = finder.castView(view, R.id.cbxRemember, "field 'cbxRemember'", CheckBox.class);
    cbxRememberView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // castParam converts argument 0 of onCheckedChanged, the CompoundButton, to the type of
        // parameter 0 of cbxRememberChanged; the checked boolean is not passed on.
        target.cbxRememberChanged(finder.castParam(p0, "onCheckedChanged", 0, "cbxRememberChanged", 0));
      }
    });
    // This id comes from com.ralbelor.clickdermplus.R, not com.ralbelor.R. Optional lookups
    // leave the field null when the layout lacks the view.
    target.tvPrivacyPolicy = finder.findOptionalViewAsType(source, com.ralbelor.clickdermplus.R.id.tvPrivacyPolicy, "field 'tvPrivacyPolicy'", TextView.class);
    target.tvForgot = finder.findOptionalViewAsType(source, R.id.tvForgot, "field 'tvForgot'", TextView.class);
    // The sign-in button is required: the lookup throws if the layout lacks it, so loginButtonView
    // is always set once the constructor returns.
    view = finder.findRequiredView(source, R.id.login_button, "method 'btnSignInClicked'");
    loginButtonView = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a double tap
    // calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnSignInClicked();
      }
    });
    // From here on each click target is optional: its listener and saved view exist only when the
    // layout contains that id.
    view = finder.findOptionalView(source, R.id.forgot_password);
    if (view != null) {
      forgotPasswordView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.forgotPasswordClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.login_info);
    if (view != null) {
      loginInfoView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnInfoClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.login_help);
    if (view != null) {
      loginHelpView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnHelpClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.login_register);
    if (view != null) {
      loginRegisterView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnRegisterClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.login_contact);
    if (view != null) {
      loginContactView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.btnContactClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.imgScan);
    if (view != null) {
      imgScanView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onScanUsername();
        }
      });
    }
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Throwing here turns a repeated unbind into an error instead of a silent no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.edtUsername = null;
    target.edtPassword = null;
    target.tvVersion = null;
    target.cbxRemember = null;
    target.tvPrivacyPolicy = null;
    target.tvForgot = null;

    ((CompoundButton) cbxRememberView).setOnCheckedChangeListener(null);
    cbxRememberView = null;
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    if (forgotPasswordView != null) {
      forgotPasswordView.setOnClickListener(null);
      forgotPasswordView = null;
    }
    if (loginInfoView != null) {
      loginInfoView.setOnClickListener(null);
      loginInfoView = null;
    }
    if (loginHelpView != null) {
      loginHelpView.setOnClickListener(null);
      loginHelpView = null;
    }
    if (loginRegisterView != null) {
      loginRegisterView.setOnClickListener(null);
      loginRegisterView = null;
    }
    if (loginContactView != null) {
      loginContactView.setOnClickListener(null);
      loginContactView = null;
    }
    if (imgScanView != null) {
      imgScanView.setOnClickListener(null);
      imgScanView = null;
    }

    // Cleared last, after every field that needs target has been reset.
    this.target = null;
  }
}
