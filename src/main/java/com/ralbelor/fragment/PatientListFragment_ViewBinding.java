/*
 * Connects PatientListFragment to its layout. The constructor looks up each required view in the
 * given source through the Finder and stores it in the fragment's fields. It also attaches
 * listeners that forward the search box's IME actions and text changes, and clicks on four other
 * views, to fragment methods. unbind undoes this: it nulls the fragment's fields, detaches every
 * listener from the views kept here and drops the target. It must therefore follow the constructor
 * and can succeed only once.
 */
package com.ralbelor.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class PatientListFragment_ViewBinding<T extends PatientListFragment> implements Unbinder {

    /**
     * The fragment whose fields and handlers are bound; unbind sets it to null, which also marks
     * the binding as cleared.
     */
    protected T target;

    /**
     * The views that received listeners are kept here, apart from the fragment's fields, so unbind
     * can still detach each listener after clearing those fields; the text watcher is kept because
     * removeTextChangedListener needs the same instance.
     */
    private View edtSearchView;
    private TextWatcher edtSearchTextWatcher;
    private View imgResetView;
    private View vwStatusView;
    private View btnRetryView;
    private View btnOpenSettingView;

    public PatientListFragment_ViewBinding(final T target, Finder finder, Object source) {
        this.target = target;

        View view;
        target.refreshLayout = finder.findRequiredViewAsType(source, R.id.refreshLayout, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.lvPatients = finder.findRequiredViewAsType(source, R.id.lvPatients, "field 'lvPatients'", ListView.class);
        // The search box is looked up once, with a description naming the field and both handlers,
        // then cast for the field, because the same view also receives the editor-action and text
        // listeners.
        view = finder.findRequiredView(source, R.id.edtSearch, "field 'edtSearch', method 'onSearch', and method 'onTextChanged'");
        target.edtSearch = finder.castView(view, R.id.edtSearch, "field 'edtSearch'", EditText.class);
        edtSearchView = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView p0, int actionId, KeyEvent p2) {
                // The fragment's boolean is returned so the TextView knows whether the IME action
                // was consumed; only the action id is passed on.
                return target.onSearch(actionId);
            }
        });
        edtSearchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only this callback forwards the current text; the before and after callbacks do
                // nothing.
                target.onTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        ((TextView) view).addTextChangedListener(edtSearchTextWatcher);
        target.vwLoading = finder.findRequiredView(source, R.id.vwLoading, "field 'vwLoading'");
        target.tvFilterStatus = finder.findRequiredViewAsType(source, R.id.tvFilterStatus, "field 'tvFilterStatus'", TextView.class);
        target.tvEmptyData = finder.findRequiredViewAsType(source, R.id.tvEmptyData, "field 'tvEmptyData'", TextView.class);
        target.vwError = finder.findRequiredView(source, com.ralbelor.clickdermplus.R.id.vwError, "field 'vwError'");
        target.tvErrorMessage = finder.findRequiredViewAsType(source, R.id.tvErrorMessage, "field 'tvErrorMessage'", TextView.class);
        // The four clickable views below are bound only for their click methods and are not stored
        // on the fragment; each uses a debouncing listener so a quick second tap does not call the
        // handler again.
        view = finder.findRequiredView(source, R.id.imgReset, "method 'onResetClick'");
        imgResetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onResetClick();
            }
        });
        view = finder.findRequiredView(source, R.id.vwStatus, "method 'onStatusClick'");
        vwStatusView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onStatusClick();
            }
        });
        view = finder.findRequiredView(source, com.ralbelor.clickdermplus.R.id.btnRetry, "method 'onRetryClick'");
        btnRetryView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRetryClick();
            }
        });
        view = finder.findRequiredView(source, R.id.btnOpenSetting, "method 'onOpenSyncClick'");
        btnOpenSettingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onOpenSyncClick();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind fails here rather than dereferencing views that are already null below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.refreshLayout = null;
        target.lvPatients = null;
        target.edtSearch = null;
        target.vwLoading = null;
        target.tvFilterStatus = null;
        target.tvEmptyData = null;
        target.vwError = null;
        target.tvErrorMessage = null;

        ((TextView) edtSearchView).setOnEditorActionListener(null);
        ((TextView) edtSearchView).removeTextChangedListener(edtSearchTextWatcher);
        edtSearchTextWatcher = null;
        edtSearchView = null;
        imgResetView.setOnClickListener(null);
        imgResetView = null;
        vwStatusView.setOnClickListener(null);
        vwStatusView = null;
        btnRetryView.setOnClickListener(null);
        btnRetryView = null;
        btnOpenSettingView.setOnClickListener(null);
        btnOpenSettingView = null;

        this.target = null;
    }
}
